// Stand-in for the Tnk ad SDK: a loaded ad that can be shown.
package com.tnkfactory.ad;

public abstract class AdItem {

    public abstract void show();
}
