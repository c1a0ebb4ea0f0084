// Stand-in for the Google Mobile Ads SDK: the status handed to the init listener (no adapters here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
