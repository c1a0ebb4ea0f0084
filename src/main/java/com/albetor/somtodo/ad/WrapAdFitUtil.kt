/*
 * Wraps an AdFit BannerAdView behind WrapBannerAdBase. initAdViews builds the view, sets its
 * client ID and a listener, and adds it to the container; loadAd then asks the view for an ad.
 * Loaded and failed events are forwarded to loadListener tagged ADFIT, and the lifecycle calls go
 * straight through to the view.
 */
package com.albetor.somtodo.ad

import android.content.Context
import android.view.ViewGroup
import com.kakao.adfit.ads.AdListener
import com.kakao.adfit.ads.ba.BannerAdView
import com.albetor.somtodo.util.SomLog

class WrapAdFitUtil(adUnitId: String, containerView: ViewGroup) : WrapBannerAdBase(adUnitId, containerView) {
    private val TAG = javaClass.simpleName

    private var adView: BannerAdView? = null

    override fun initAdViews() {
        val localContext: Context = containerView.context
        adView = BannerAdView(localContext)
        adView?.let {
            it.setClientId(adUnitId)
            it.setAdListener(object : AdListener {
                override fun onAdLoaded() {
                    SomLog.w(TAG, "onAdLoaded: ")
                    loadListener?.onAdLoadSuccess(BannerAdNetworkType.ADFIT)
                }

                override fun onAdFailed(errorCode: Int) {
                    SomLog.w(TAG, "onAdFailed: errorCode: $errorCode")
                    // AdFit gives only a numeric code, so its text form also serves as the
                    // message.
                    loadListener?.onAdLoadFailed(BannerAdNetworkType.ADFIT, errorCode, "$errorCode")
                }

                override fun onAdClicked() {
                    SomLog.w(TAG, "onAdClicked: ")
                }
            })

            containerView.addView(it)
        }
    }

    override fun onResume() {
        adView?.resume()
    }

    override fun onPause() {
        adView?.pause()
    }

    /**
     * Removes every child of the shared container, not just this view, so the next network tried
     * starts with an empty container.
     */
    override fun onDestroy() {
        adView?.destroy()
        adView = null
        containerView.removeAllViews()
    }

    override fun loadAd() {
        adView?.loadAd()
    }
}
