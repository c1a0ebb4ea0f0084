// Stand-in for Play services: a failed connection; the stand-in client never fails, and there is nothing to resolve.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    private ConnectionResult() {
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("Play services stand-in: no resolution");
    }
}
