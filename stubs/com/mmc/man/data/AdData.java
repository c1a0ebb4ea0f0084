// Stand-in for the Manplus (Mezzo) ad SDK: the request settings (the stand-in keeps only what is read back).
package com.mmc.man.data;

public class AdData {

    private int mUserAgeLevel;

    public void major(String publisher, String media, int section, int x, int y, String storeUrl,
                      String appId, String appName, int width, int height) {
    }

    public int getUserAgeLevel() {
        return mUserAgeLevel;
    }

    public void setUserAgeLevel(int userAgeLevel) {
        mUserAgeLevel = userAgeLevel;
    }

    public void isPermission(String location, String storage) {
    }

    public void setApiModule(String module, String version) {
    }
}
