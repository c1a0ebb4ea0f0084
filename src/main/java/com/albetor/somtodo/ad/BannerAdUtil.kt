/*
 * Shows one banner ad in a container view by trying ad networks in a priority list and falling
 * back to the next network whenever the current one reports a load failure. setBottomAd starts the
 * chain, and loadNextAd moves a cursor over networkSeqList, destroys any earlier wrapper of that
 * network and builds a fresh one whose listener comes from makeBannerLoadListener. Each failure
 * destroys all wrappers and calls loadNextAd again, and every outcome is also passed to an
 * optional outside listener. A lifecycle observer added at construction forwards resume, pause and
 * destroy to whichever wrappers exist, and on resume it removes all ads for premium members.
 */
package com.albetor.somtodo.ad

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.albetor.somtodo.util.SomLog
import com.albetor.somtodo.util.Utils

/**
 * Ads can only render when containerAdView is non-null, because context is taken from it; activity
 * is passed to the CP, Manplus and Cozy wrappers but not to AdFit.
 */
class BannerAdUtil(val lifecycle: Lifecycle, val containerAdView: ViewGroup?, val bannerAdUnitType: BannerAdUnitType, val activity: Activity) {
    private val TAG = javaClass.simpleName
    /**
     * When false, setBottomAd clears the container and loads nothing.
     */
    private val IS_ENABLE = true
    private var context: Context? = null

    /**
     * Fallback order, filled in init as COZY, ADFIT, CP, MANPLUS and replaced as a whole by
     * changeNetworkSeq.
     */
    private var networkSeqList: ArrayList<BannerAdNetworkType> = arrayListOf()
    /**
     * Index of the network last tried in networkSeqList; -1 means none yet, so the first
     * loadNextAd picks index 0.
     */
    private var targetPosition: Int = -1


    /**
     * Each field holds at most one live wrapper for its network and is null until that network is
     * tried and again after it is destroyed.
     */
    private var adfitUtil: WrapAdFitUtil? = null
    private var cpUtil: WrapCoupangAdUtil? = null
    private var manplusUtil: WrapManplusUtil? = null
    private var cozyUtil: WrapCozyUtil? = null

    /**
     * Optional outside listener that gets a copy of every load callback.
     */
    private var mOnAdLoadStatusListener: WrapBannerAdBase.OnBannerAdLoadListener? = null

    init {
        networkSeqList.add(BannerAdNetworkType.COZY)
        networkSeqList.add(BannerAdNetworkType.ADFIT)
        networkSeqList.add(BannerAdNetworkType.CP)
        networkSeqList.add(BannerAdNetworkType.MANPLUS)

        // With no container the context stays null, so processOnResume and setBottomAd return at
        // once.
        containerAdView?.let {
            context = it.context
        }

        SomLog.d(TAG, "${getDebugType()} Init >> lifecycle.addObserver ")
        // The observer is registered once per instance, so the host does not have to forward
        // resume, pause or destroy itself.
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() {
                SomLog.d(TAG, "${getDebugType()} LifecycleObserver >> ON_RESUME")
                processOnResume()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onPause() {
                SomLog.d(TAG, "${getDebugType()} LifecycleObserver >> ON_PAUSE")
                processOnPause()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                SomLog.d(TAG, "${getDebugType()} LifecycleObserver >> ON_DESTROY")
                processOnDestroy()
            }
        })
    }

    private fun processOnResume() {
        val localContext = context ?: return

        // Premium status is checked again on every resume, so a user who became premium while away
        // has all wrappers destroyed and the container emptied; nothing here loads ads again
        // afterwards, that only happens through setBottomAd.
        if (Utils.isPremiumMember(localContext)) {
            adfitUtil?.let {
                it.onDestroy()
                adfitUtil = null
            }

            cpUtil?.let {
                it.onDestroy()
                cpUtil = null
            }

            manplusUtil?.let {
                it.onDestroy()
                manplusUtil = null
            }

            cozyUtil?.let {
                it.onDestroy()
                cozyUtil = null
            }

            containerAdView?.removeAllViews()

        } else {
            adfitUtil?.onResume()
            cpUtil?.onResume()
            manplusUtil?.onResume()
            cozyUtil?.onResume()
        }
    }

    private fun processOnPause() {
        adfitUtil?.onPause()
        cpUtil?.onPause()
        manplusUtil?.onPause()
        cozyUtil?.onPause()
    }

    /**
     * Destroys every wrapper and nulls its field, so later lifecycle events find nothing stale;
     * the failure callback also calls it before moving to the next network.
     */
    private fun processOnDestroy() {
        adfitUtil?.let {
            it.onDestroy()
            adfitUtil = null
        }

        cpUtil?.let {
            it.onDestroy()
            cpUtil = null
        }

        manplusUtil?.let {
            it.onDestroy()
            manplusUtil = null
        }

        cozyUtil?.let {
            it.onDestroy()
            cozyUtil = null
        }
    }

    /**
     * Entry point for the host. Because targetPosition is not reset here, a second call continues
     * down the list instead of starting over; only changeNetworkSeq resets it.
     */
    fun setBottomAd() {
        containerAdView ?: return
        val localContext = context ?: return

        if (!IS_ENABLE) {
            containerAdView.removeAllViews()
            return
        }

        if (Utils.isPremiumMember(localContext)) {
            containerAdView?.removeAllViews()
            return
        }

        loadNextAd()
    }

    /**
     * Called first from setBottomAd and then again from each failure callback, so the list is
     * walked once in order.
     */
    private fun loadNextAd() {
        containerAdView ?: return

        if (networkSeqList.isEmpty()) {
            SomLog.w(TAG, "loadAd >> networkSeqList is empty.")
            return
        }
        // With the default four networks, targetPosition goes -1, 0, 1, 2, 3; at 3 the check 3 + 1
        // >= 4 holds, so the chain ends after the last network fails.
        if (targetPosition + 1 >= networkSeqList.size) {
            SomLog.w(TAG, "loadAd >> All ad networks were used.")
            return
        }

        // Set on every attempt, retries after failures included.
        containerAdView?.visibility = View.VISIBLE
        // The guard above keeps the incremented value below the list size, so the index is always
        // in range here.
        targetPosition = (++targetPosition) % networkSeqList.size

        val netInfo = networkSeqList[targetPosition]
        SomLog.w(TAG, "loadAd >> Target network position: $targetPosition [${netInfo.name}]")

        // Each branch destroys any earlier wrapper of the chosen network before building a new
        // one, so repeated attempts never leave two wrappers of one network.
        when (netInfo) {
            BannerAdNetworkType.ADOP -> {
                // Do Nothing
            }
            BannerAdNetworkType.ADFIT -> {
                adfitUtil?.onDestroy()
                adfitUtil = null
                initAdFit()
            }
            BannerAdNetworkType.CP -> {
                cpUtil?.onDestroy()
                cpUtil = null
                initCP()
            }
            BannerAdNetworkType.MANPLUS -> {
                manplusUtil?.onDestroy()
                manplusUtil = null
                initManplus()
            }
            BannerAdNetworkType.COZY -> {
                Log.e("tttt", "cozy")
                cozyUtil?.onDestroy()
                cozyUtil = null
                initCozy()
            }
        }
    }

    fun setOnAdLoadStatusListener(onAdLoadStatusListener: WrapBannerAdBase.OnBannerAdLoadListener) {
        mOnAdLoadStatusListener = onAdLoadStatusListener
    }

    /**
     * Ad Network 우선순위 변경.
     */
    fun changeNetworkSeq(vararg networkType: BannerAdNetworkType) {
        networkSeqList.clear()
        networkSeqList.addAll(networkType)
        targetPosition = -1
    }

    /**
     * Maps a network and this screen's unit type to an identifier in BannerAdValues: AdFit has one
     * per screen, AdOP uses its main unit for both named screens, and CP, Manplus and Cozy use one
     * app ID for every screen.
     */
    private fun getAdUnitKey(networkType: BannerAdNetworkType): String {
        when (networkType) {
            BannerAdNetworkType.ADOP -> {
                return when (bannerAdUnitType) {
                    BannerAdUnitType.MAIN_LIST,
                    BannerAdUnitType.TODO_VIEWER -> {
                        BannerAdValues.AdOP.UNIT_BANNER_MAIN
                    }
                    BannerAdUnitType.UNKNOWN -> {
                        BannerAdValues.AdOP.UNIT_BANNER_UNKNOWN
                    }
                }
            }
            BannerAdNetworkType.ADFIT -> {
                return when (bannerAdUnitType) {
                    BannerAdUnitType.MAIN_LIST -> {
                        BannerAdValues.AdFit.UNIT_BANNER_MAIN
                    }
                    BannerAdUnitType.TODO_VIEWER -> {
                        BannerAdValues.AdFit.UNIT_BANNER_TODO_VIEWER
                    }
                    BannerAdUnitType.UNKNOWN -> {
                        BannerAdValues.AdFit.UNIT_BANNER_UNKNOWN
                    }
                }
            }
            BannerAdNetworkType.CP -> {
                return when (bannerAdUnitType) {
                    BannerAdUnitType.MAIN_LIST,
                    BannerAdUnitType.TODO_VIEWER,
                    BannerAdUnitType.UNKNOWN -> {
                        BannerAdValues.CP.APP_ID
                    }
                }
            }
            BannerAdNetworkType.MANPLUS -> {
                return when (bannerAdUnitType) {
                    BannerAdUnitType.MAIN_LIST,
                    BannerAdUnitType.TODO_VIEWER,
                    BannerAdUnitType.UNKNOWN -> {
                        BannerAdValues.MANPLUS.APP_ID
                    }
                }
            }
            BannerAdNetworkType.COZY -> {
                return when(bannerAdUnitType) {
                    BannerAdUnitType.MAIN_LIST,
                    BannerAdUnitType.TODO_VIEWER,
                    BannerAdUnitType.UNKNOWN -> {
                        BannerAdValues.COZY.APP_ID
                    }
                }
            }
        }
    }

    /**
     * A new listener is made for each wrapper; it logs each event, passes it to the outside
     * listener, and turns a failure into a fallback step.
     */
    private fun makeBannerLoadListener(): WrapBannerAdBase.OnBannerAdLoadListener {
        return object : WrapBannerAdBase.OnBannerAdLoadListener {
            override fun onAdLoadStart() {
                SomLog.i(TAG, "onAdLoadStart: ")

                mOnAdLoadStatusListener?.onAdLoadStart()
            }

            override fun onAdLoadSuccess(networkType: BannerAdNetworkType) {
                SomLog.w(TAG, "onAdLoadSuccess: [${networkType.name}]")

                mOnAdLoadStatusListener?.onAdLoadSuccess(networkType)
            }

            override fun onAdLoadFailed(networkType: BannerAdNetworkType, errCode: Int?, errMsg: String?) {
                SomLog.w(TAG, "onAdLoadFailed: [${networkType.name}] errCode: $errCode, errMsg: $errMsg")

                mOnAdLoadStatusListener?.onAdLoadFailed(networkType, errCode, errMsg)

                // All wrappers are destroyed, not only the failed one, so no earlier network's
                // wrapper is still alive when the next one is built.
                processOnDestroy()
                loadNextAd()
            }
        }
    }

    /**
     * Listener and field are set before loadAd, so a result reported during or after loading
     * reaches this class and lifecycle calls reach the wrapper; the !! holds because loadNextAd
     * returns early when the container is null.
     */
    private fun initAdFit() {
        val adUnitId = getAdUnitKey(BannerAdNetworkType.ADFIT)
        val wrapAdFitUtil = WrapAdFitUtil(adUnitId, containerAdView!!)
        wrapAdFitUtil.initAdViews()
        wrapAdFitUtil.loadListener = makeBannerLoadListener()
        adfitUtil = wrapAdFitUtil
        wrapAdFitUtil.loadAd()
    }

    /**
     * Same order of steps as initAdFit, with the activity also passed to the wrapper.
     */
    private fun initCP() {
        val adUnitId = getAdUnitKey(BannerAdNetworkType.CP)
        val wrapCPUtil = WrapCoupangAdUtil(adUnitId, containerAdView!!, activity)
        wrapCPUtil.initAdViews()
        wrapCPUtil.loadListener = makeBannerLoadListener()
        cpUtil = wrapCPUtil
        wrapCPUtil.loadAd()
    }

    /**
     * Same order of steps as initAdFit, with the activity also passed to the wrapper.
     */
    private fun initManplus() {
        val adUnitId = getAdUnitKey(BannerAdNetworkType.MANPLUS)
        val wrapManplusUtil = WrapManplusUtil(adUnitId, containerAdView!!, activity)
        wrapManplusUtil.initAdViews()
        wrapManplusUtil.loadListener = makeBannerLoadListener()
        manplusUtil = wrapManplusUtil
        wrapManplusUtil.loadAd()
    }
    /**
     * Same order of steps as initAdFit, with the activity also passed to the wrapper.
     */
    private fun initCozy() {
        val adUnitId = getAdUnitKey(BannerAdNetworkType.COZY)
        val wrapCozyUtil = WrapCozyUtil(adUnitId, containerAdView!!, activity)
        wrapCozyUtil.initAdViews()
        wrapCozyUtil.loadListener = makeBannerLoadListener()
        cozyUtil = wrapCozyUtil
        wrapCozyUtil.loadAd()
    }

    /**
     * Log prefix that tells the main-list and viewer instances apart.
     */
    private fun getDebugType(): String {
        return "[" + bannerAdUnitType.name + "]"
    }

}
