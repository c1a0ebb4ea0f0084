package com.albetor.somtodo.ad

enum class BannerAdNetworkType {
    ADFIT, ADOP, CP, MANPLUS, COZY // 노출 순서: COZY >> ADFIT >> CP >> MANPLUS
}
