/*
 * Defines what each banner network wrapper must do: build its view into the container, load,
 * follow lifecycle calls, and report outcomes through the listener that BannerAdUtil assigns.
 */
package com.albetor.somtodo.ad

import android.view.ViewGroup

abstract class WrapBannerAdBase(val adUnitId: String, val containerView: ViewGroup) {
    var loadListener: OnBannerAdLoadListener? = null

    abstract fun initAdViews()
    abstract fun onResume()
    abstract fun onPause()
    abstract fun onDestroy()
    abstract fun loadAd()

    interface OnBannerAdLoadListener {
        fun onAdLoadStart()
        fun onAdLoadSuccess(networkType: BannerAdNetworkType)
        fun onAdLoadFailed(networkType: BannerAdNetworkType, errCode: Int?, errMsg: String?)
    }
}
