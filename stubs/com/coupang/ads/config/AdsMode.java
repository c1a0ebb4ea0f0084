// Stand-in for Coupang Ads: how a banner presents its products.
package com.coupang.ads.config;

public enum AdsMode {
    AUTO,
    SCROLL
}
