// Stand-in for Coupang Ads: banner sizes.
package com.coupang.ads.config;

public enum AdsCreativeSize {
    _320x50,
    _320x100
}
