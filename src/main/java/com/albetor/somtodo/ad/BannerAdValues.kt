/*
 * Holds ad identifiers as constants grouped by network. BannerAdUtil.getAdUnitKey picks one by
 * network and screen: AdFit and AdOP keep separate units per screen, while CP, Manplus and Cozy
 * each use a single app ID.
 */
package com.albetor.somtodo.ad

class BannerAdValues {
    object AdMob {
        const val APP_ID = "YOUR_ADMOB_APP_ID"
    }

    object AdFit {
        const val UNIT_BANNER_MAIN          = "YOUR_ADFIT_MAIN_UNIT_ID"            // 메인 목록
        const val UNIT_BANNER_TODO_VIEWER   = "YOUR_ADFIT_TODO_VIEWER_UNIT_ID"     // 상세보기
        const val UNIT_BANNER_UNKNOWN       = ""                                   // Do Not Use : 기본값
    }

    object AdOP {
        const val UNIT_BANNER_MAIN          = "YOUR_ADOP_UNIT_ID"    // 메인 목록
        const val UNIT_BANNER_TODO_VIEWER   = "YOUR_ADOP_UNIT_ID"    // 상세보기
        const val UNIT_BANNER_UNKNOWN       = ""                     // Do Not Use : 기본값
    }

    object CP {
        const val APP_ID = ""
    }

    object MANPLUS {
        const val APP_ID = ""
    }

    object COZY {
        const val APP_ID = ""
    }
}
