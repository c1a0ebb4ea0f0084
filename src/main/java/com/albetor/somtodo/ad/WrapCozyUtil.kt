/*
 * Wraps a CozyAdView. initAdViews creates it, sets its keys, forwards its load callbacks to
 * loadListener as COZY and adds it to the container. loadAd then asks the view to load. onDestroy
 * drops the view and clears the container, so any later loadAd does nothing.
 */
package com.albetor.somtodo.ad

import android.app.Activity
import android.util.Log
import android.view.ViewGroup

import com.dravedor.sdk.cozysdk.AdListener
import com.dravedor.sdk.cozysdk.CozyAdView
import com.albetor.somtodo.util.SomLog

class WrapCozyUtil(adUnitId: String, containerView: ViewGroup, val activity: Activity) : WrapBannerAdBase(adUnitId, containerView) {
    private val TAG = javaClass.simpleName

    private var adView : CozyAdView? = null

    override fun initAdViews() {
        SomLog.d(TAG, "initAdView: " + adUnitId)

        adView = CozyAdView(activity).apply {
            setMediaKey("YOUR_COZY_MEDIA_KEY")
            setAdUnitId("YOUR_COZY_AD_UNIT_ID")

            // Unlike the other wrappers, these callbacks call the listener directly, without
            // posting to the main thread.
            setListener(object : AdListener {
                override fun OnAdLoaded() {
                    Log.e("tttt", "OnAdLoaded")
                    loadListener?.onAdLoadSuccess(BannerAdNetworkType.COZY)
                }

                override fun onAdFailedToLoad(msg: String) {
                    Log.e("tttt", "onAdFailedToLoad : $msg")
                    // Failures always carry the fixed code -99 along with the SDK's message.
                    loadListener?.onAdLoadFailed(BannerAdNetworkType.COZY, -99,  msg)
                }
            })
        }

        containerView.addView(adView)
    }

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun onDestroy() {
        adView = null
        containerView.removeAllViews()
    }

    override fun loadAd() {
        // The safe call makes this a no-op before initAdViews or after onDestroy.
        adView?.loadAd()
    }
}
