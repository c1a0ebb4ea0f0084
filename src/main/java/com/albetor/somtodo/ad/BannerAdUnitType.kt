package com.albetor.somtodo.ad

enum class BannerAdUnitType {
    MAIN_LIST,      // 메인 목록
    TODO_VIEWER,    // 상세보기
    UNKNOWN
}
