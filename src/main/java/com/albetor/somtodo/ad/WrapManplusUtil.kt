/*
 * Shows a Manplus banner through AdManView, built lazily rather than in initAdViews. loadAd and
 * onResume build it only when no view exists. onPause and onDestroy both tear it down and clear
 * the container, so each pause/resume cycle rebuilds the view and sends a new request. Failures,
 * errors and click/close events reach loadListener as failures on the main thread. A status "200"
 * success only re-attaches the banner layout and is not reported to the listener.
 */
package com.albetor.somtodo.ad

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.mmc.man.AdListener
import com.mmc.man.data.AdData
import com.mmc.man.view.AdManView
import com.albetor.somtodo.R
import com.albetor.somtodo.util.SomLog

class WrapManplusUtil(adUnitId: String, containerView: ViewGroup, val activity: Activity) : WrapBannerAdBase(adUnitId, containerView) {
    private val TAG = javaClass.simpleName

    /**
     * Null means no banner is built; loadAd and onResume test it to avoid building twice.
     */
    private var adView: AdManView? = null

    override fun initAdViews() {

    }

    override fun onResume() {
        if(adView == null) {
            initViews()
        }
    }

    override fun onPause() {
        // Pausing fully destroys the view, so a banner exists only while resumed.
        onDestroy()
    }

    override fun onDestroy() {
        // The SDK view is destroyed before the reference is dropped. The container is cleared even
        // when no view existed.
        adView?.let {
            it.onDestroy()
            adView = null
        }

        containerView.removeAllViews()
    }

    override fun loadAd() {
        if(adView == null) {
            initViews()
        }
    }

    private fun initViews() {
        SomLog.d(TAG, "adUnitId: " + adUnitId)
        // The LinearLayout holds the inflated layout (attached to it directly), and its
        // RelativeLayout with id ad_view receives the banner.
        val ads = LinearLayout(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.mezzo_adview, ads, true)
        val mezzoLayout = ads.findViewById<RelativeLayout>(R.id.ad_view)


        // 만플러스 배너 광고 ------------------------------------------------
        AdManView.init(activity, Handler())

        // ad data 세팅
        val ad = AdData()
        // Supplies the app id and store page, plus the package name from the container's context
        // and a 320x50 banner size.
        ad.major("YOUR_MANPLUS_APP_ID", "1", 0, 0, 0, "https://play.google.com/store/apps/details?id=com.albetor.somnote", containerView.context.packageName, "Somnote", 320, 50)
        ad.userAgeLevel = 0
        ad.isPermission("0", "0")
        ad.setApiModule("0", "0")

        adView = AdManView(activity)
        adView!!.addBannerView(mezzoLayout)
        adView!!.setData(ad, object : AdListener {
            override fun onAdSuccessCode(v: Any?, id: String?, type: String?, status: String?, jsonDataString: String?) {
                // Requires the container's context to be an Activity; the UI work is moved onto
                // its UI thread.
                containerView.context.let { context ->
                    (context as Activity).runOnUiThread {
                        // Only status "200" re-adds the banner layout; other statuses are ignored
                        // here.
                        if ("200" == status) {
                            adView?.addBannerView(mezzoLayout)
                        }
                    }
                }
            }

            // Fail and error callbacks report the same way, passing the JSON payload as the
            // message.
            override fun onAdFailCode(v: Any?, id: String?, type: String?, status: String?, jsonDataString: String?) {
                SomLog.d(TAG, "String = ${String.Companion}")
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    loadListener?.onAdLoadFailed(BannerAdNetworkType.MANPLUS, -1, "status : $jsonDataString")
                }
            }

            override fun onAdErrorCode(v: Any?, id: String?, type: String?, status: String?, jsonDataString: String?) {
                SomLog.d(TAG, "String = ${String.Companion}")
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    loadListener?.onAdLoadFailed(BannerAdNetworkType.MANPLUS, -1, "status : $jsonDataString")
                }

            }

            override fun onAdEvent(v: Any?, id: String?, type: String?, status: String?, jsonDataString: String?) {
                // Click and close events also go to the listener as a load failure; other event
                // types are ignored.
                if ("click" == type || "close" == type) {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        loadListener?.onAdLoadFailed(BannerAdNetworkType.MANPLUS, -1, "status : $jsonDataString")
                    }
                }
            }

            override fun onPermissionSetting(v: Any?, id: String?) {

            }
        })

        // The wrapper is added to the container before the request is sent, so the banner layout
        // is already in the view hierarchy.
        containerView.addView(ads)
        adView!!.request(Handler())
    }
}
