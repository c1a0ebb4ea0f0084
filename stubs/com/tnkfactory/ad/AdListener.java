// Stand-in for the Tnk ad SDK: what an ad reports; override the callbacks wanted.
package com.tnkfactory.ad;

public abstract class AdListener {

    public void onLoad(AdItem adItem) {
    }

    public void onClose(AdItem adItem, int type) {
    }

    public void onError(AdItem adItem, AdError error) {
    }
}
