/*
 * Shows a 320x50 Coupang banner in the container and reports its first load result to the shared
 * load listener. initAdViews must run before loadAd, because loadAd uses the lateinit view model
 * that only initAdViews sets. The observer handles only the first result it receives. That result
 * is posted to the main thread as success or failure for the CP network. onResume and onPause do
 * nothing, and onDestroy only empties the container.
 */
package com.albetor.somtodo.ad

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

import androidx.lifecycle.LifecycleOwner

import com.coupang.ads.AdsContext
import com.coupang.ads.config.AdsCreativeSize
import com.coupang.ads.config.AdsMode
import com.coupang.ads.tools.AdsViewModelFactory
import com.coupang.ads.tools.AdsViewModelLazy
import com.coupang.ads.view.banner.AdsBannerView
import com.coupang.ads.viewmodels.AdsRequest
import com.coupang.ads.viewmodels.AdsViewModel
import com.albetor.somtodo.util.GaEventUtils

class WrapCoupangAdUtil(adUnitId: String, containerView: ViewGroup, val activity: Activity) : WrapBannerAdBase(adUnitId, containerView) {

    private val TAG = javaClass.simpleName
    private lateinit var adView: AdsBannerView
    private lateinit var model: AdsViewModel
    /**
     * Once-only guard: set on the first observed result and never reset, so later results are
     * ignored.
     */
    private var isCall = false

    override fun initAdViews() {

        adView = AdsBannerView(activity)

        val adsRequest = AdsRequest("YOUR_COUPANG_WIDGET_ID", AdsCreativeSize._320x50, AdsMode.AUTO, activity.localClassName, "Bottom")
        // view model lives in the ads SDK's store, keyed by the request
        val lazyModel: Lazy<AdsViewModel> = AdsViewModelLazy(
            AdsViewModel::class.java,
            adsRequest.toString(),
            { AdsContext.context.viewModelStore },
            { AdsViewModelFactory(adsRequest) }
        )
        // Reading value creates or fetches the model. This must happen before observe and
        // bindViewModel, which both need it.
        model = lazyModel.value
        // The activity must also be a LifecycleOwner; otherwise the cast throws
        // ClassCastException.
        model.observe(activity as LifecycleOwner) {
            if (!isCall) {
                isCall = true
                if (it.isSuccess) {
                    GaEventUtils.sendEvent(activity, "Coupang", "Somtodo", "Show")
                    Handler(Looper.getMainLooper()).post {
                        loadListener?.onAdLoadSuccess(BannerAdNetworkType.CP)
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        // The string concatenation turns a missing exception or message into the
                        // text "null", so the listener always gets a non-null message.
                        loadListener?.onAdLoadFailed(BannerAdNetworkType.CP, -1, "" + it.exceptionOrNull()?.message)
                    }
                }
            }
        }
        adView.bindViewModel(activity as LifecycleOwner, model)

        containerView.addView(adView)
    }

    override fun onResume() {
    }

    override fun onPause() {

    }

    override fun onDestroy() {
        containerView.removeAllViews()
    }

    override fun loadAd() {
        GaEventUtils.sendEvent(activity, "Coupang", "Somtodo", "Load")
        // Calling this before initAdViews throws UninitializedPropertyAccessException, because
        // model is lateinit.
        model.loadAdData()
    }
}
