/*
 * Data holder whose nested AdNetworkRatio carries integer admob and cauly values. These default to
 * 1 and 0 until a setter or a direct field write changes them.
 */
package com.albetor.somtodo.api;

public class RemoteConfigModel {
    // 광고 네트워크 비율 클래스
    public static class AdNetworkRatio {
        public int admob = 1;
        public int cauly = 0;

        public int getAdmob() {
            return admob;
        }

        public void setAdmob(int admob) {
            this.admob = admob;
        }

        public int getCauly() {
            return cauly;
        }

        public void setCauly(int cauly) {
            this.cauly = cauly;
        }
    }
}
