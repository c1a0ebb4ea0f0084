/*
 * Shows a single-product banner ad in a RelativeLayout that hosts a WebView. loadAd first looks up
 * the advertising id on a worker thread. getAd then checks the ad unit id and advertising id and
 * asks LoadBannerAdUseCase for ads using the media key, ad unit id and advertising id. On success
 * one ad is picked at random, and on the view's thread a fresh AdWebView replaces any old one, is
 * filled with generated HTML and resized, and the impression URL is sent before the listener hears
 * of success. setMediaKey, setAdUnitId and setListener must be called before loadAd for their
 * values to take part, and destroy tears the view down.
 */
package com.dravedor.sdk.cozysdk

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.dravedor.sdk.cozysdk.data.AdRepositoryImpl
import com.dravedor.sdk.cozysdk.data.AdWebView
import com.dravedor.sdk.cozysdk.data.LoadBannerAdUseCase
import com.dravedor.sdk.cozysdk.data.ProductAdDto

import com.google.android.gms.ads.identifier.AdvertisingIdClient

class CozyAdView(context: Context) : RelativeLayout(context) {
    /**
     * Left unset until the first successful load and replaced on each later one, so destroy must
     * check isInitialized before touching it.
     */
    private lateinit var adWebView: AdWebView // 배너용 전용 WebView
    private var listener: AdListener? = null
    /**
     * Passed to the use case unchecked; unlike adUnitId, an empty value does not stop a request.
     */
    private var mediaKey = "" // 매체 키
    private var adUnitId = "" // 광고 단위 ID
    /**
     * Filled by loadAd from the advertising id lookup and cleared again by destroy.
     */
    private var adid = ""
    private val adRepository = AdRepositoryImpl()
    private val loadBannerAdUseCase = LoadBannerAdUseCase(adRepository)

    // mediaKey 설정
    fun setMediaKey(mediaKey: String) {
        this.mediaKey = mediaKey
    }

    // adUnitId 설정
    fun setAdUnitId(adUnitId: String) {
        this.adUnitId = adUnitId
    }

    /**
     * Starts at full parent width and 50dp tall; setBannerSize replaces both sizes once an ad is
     * shown.
     */
    init {
        // 초기 레이아웃 설정
        layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(50)
        )
    }

    // DP 값을 px로 변환
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        // The conversion truncates toward zero, e.g. 50dp at density 2.75 gives 137.5 and becomes
        // 137px.
        return (dp * density).toInt()
    }

    fun destroy() {
        // 뷰의 메시지 큐를 통해 메인 스레드에서 실행
        post {
            try {
                // WebView 정리
                if (::adWebView.isInitialized) {
                    adWebView.stopLoading() // 로딩 중지
                    adWebView.destroy() // WebView 리소스 해제
                }

                // 뷰 계층에서 제거
                removeAllViews()

                // 부모 뷰에서 제거
                val parent = this.parent as? ViewGroup
                parent?.removeView(this)

                // 리스너 제거
                listener = null

                // With the ad unit id cleared, a later loadAd reports check adUnitId unless
                // setAdUnitId is called again.
                adUnitId = ""
                adid = ""
            } catch (e: Exception) {
                // A failure during cleanup is only printed, so it does not escape the posted
                // runnable.
                e.printStackTrace()
            }
        }
    }

    // 광고 데이터 로드
    fun loadAd() {
        // Advertising ID 요청
        fetchAdvertisingId(context) { advertisingId ->
            if (advertisingId != null) {
                // adid 갱신
                adid = advertisingId

                // 광고 요청
                getAd()
            } else {
                // The lookup yields null both when it throws and when the returned info has no id;
                // both cases end as a no adid failure.
                println("Failed to fetch Advertising ID")
                listener?.onAdFailedToLoad("no adid")
            }
        }
    }

    /**
     * Runs on the main thread through fetchAdvertisingId's callback; a missing ad unit id is
     * reported before any advertising id problem.
     */
    private fun getAd() {
        // 필수 값 확인
        if (adUnitId.isEmpty()) {
            listener?.onAdFailedToLoad("check adUnitId")
            return
        } else if (adid.isEmpty() || adid == "00000000-0000-0000-0000-000000000000" || adid == "null") {
            // Each of the three rejected ids ends here with the same message that loadAd sends
            // when the lookup fails.
            listener?.onAdFailedToLoad("no adid")
            return
        }

        // UseCase 호출
        loadBannerAdUseCase.execute(mediaKey, adUnitId, adid) { result ->
            result.onSuccess { data ->
                // 광고 목록이 비어 있지 않을 때만 처리
                if (data.data.isNotEmpty()) {
                    // data 내부의 랜덤 선택 로직
                    val randomIndex = (data.data.indices).random() // 0 ~ (adList 크기-1) 랜덤
                    // With three ads, indices is 0..2 and random picks each with equal chance; an
                    // empty list skips this block, so neither listener callback fires.
                    val ad = data.data[randomIndex]

                    // Posting moves the WebView work onto this view's thread, whatever thread the
                    // use case calls back on.
                    post {
                        // A reload replaces the earlier WebView rather than stacking a second one.
                        if (::adWebView.isInitialized) {
                            removeView(adWebView)
                            adWebView.destroy()
                        }

                        // WebView 초기화
                        adWebView = AdWebView(context)
                        // addView gives the WebView default layout params, which setBannerSize
                        // then overwrites.
                        addView(adWebView)

                        // 광고 표시 및 크기 조정
                        showAd(ad)
                        // Must come after addView, since setBannerSize resizes the WebView only
                        // when it already has layout params.
                        setBannerSize()

                        // 광고 로딩 성공 시 impressionUrl 전송
                        adRepository.sendImpression(ad.impressionUrl)

                        // Runs once the WebView is added and filled.
                        listener?.OnAdLoaded()
                    }
                }
            }

            // The failure text carries the exception message; a null message appears as the text
            // null in the string.
            result.onFailure { exception ->
                // 실패 시 리스너 호출
                listener?.onAdFailedToLoad("Failed to load ad: ${exception.message}")
            }
        }
    }

    /**
     * Builds the banner markup from one ad and sends taps to its landing page; it expects
     * adWebView to have just been created.
     */
    private fun showAd(ad: ProductAdDto) {
        // Ad Image 불러오기 (HTML에 넣기 전에 이스케이프)
        val adImageUrl = TextUtils.htmlEncode(ad.productImage.toString())
        val productName = TextUtils.htmlEncode(ad.productName.toString())
        // Grouping follows the default locale, so 12900 prints as 12,900 where that separator is a
        // comma; the price must be an integer type or format throws.
        val productPrice = String.format("%,d", ad.productPrice)

        // The image box keeps a 300 by 250 shape at full banner height, and the name and price
        // lines are cut with an ellipsis instead of wrapping.
        val html = """
            <html>
                <head>
                    <meta name="viewport" content="width=device-width, initial-scale=1.0">
                    <style type="text/css">
                        body, html {
                            margin: 0;
                            padding: 0;
                            width: 100%;
                            height: 100%;
                            font-family: sans-serif;
                        }
                        .banner-container {
                            display: flex;
                            align-items: center;
                            width: 100%;
                            height: 100%;
                            box-sizing: border-box;
                            padding: 0 8px;
                        }
                        .image-container {
                            flex: 0 0 auto;
                            height: 100%;
                            aspect-ratio: 300 / 250;
                            overflow: hidden;
                        }
                        .image-container img {
                            height: 100%;
                            width: auto;
                            display: block;
                            margin: 0 auto;
                        }
                        .text-container {
                            flex: 1;
                            margin-left: 8px;
                            display: flex;
                            flex-direction: column;
                            justify-content: center;
                            overflow: hidden;
                        }
                        .product-name {
                            font-size: 14px;
                            font-weight: bold;
                            margin-bottom: 4px;
                            white-space: nowrap;
                            text-overflow: ellipsis;
                            overflow: hidden;
                        }
                        .product-price {
                            font-size: 12px;
                            color: #333;
                            white-space: nowrap;
                            text-overflow: ellipsis;
                            overflow: hidden;
                        }
                    </style>
                </head>
                <body>
                    <div class="banner-container">
                        <div class="image-container">
                            <img src="$adImageUrl" alt="Ad Image"/>
                        </div>
                        <div class="text-container">
                            <div class="product-name">$productName</div>
                            <div class="product-price">$productPrice 원</div>
                        </div>
                    </div>
                </body>
            </html>
        """.trimIndent()

        // 웹뷰에 HTML을 로드
        adWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)

        // 배너 클릭 리스너 설정
        val gestureDetector = GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                // Fires only once a tap can no longer become a double tap, so a double tap does
                // not open the landing page.
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    // Opens ad.landingUrl in whatever app handles a view intent for it.
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(ad.landingUrl))
                    context.startActivity(browserIntent)
                    return true
                }
            }
        )

        // Returns the detector's result, so events it does not handle still reach the WebView's
        // own touch handling.
        adWebView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }
    }

    // 리스너 설정
    fun setListener(listener: AdListener) {
        this.listener = listener
    }

    // Advertising ID 가져오기
    private fun fetchAdvertisingId(context: Context, callback: (String?) -> Unit) {
        // The id lookup blocks and may not run on the main thread, so each call starts a new
        // thread for it.
        Thread {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                val advertisingId = adInfo?.id
                // Results are posted back to the main looper so the callback can safely change
                // view fields and call getAd.
                Handler(Looper.getMainLooper()).post {
                    callback(advertisingId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Handler(Looper.getMainLooper()).post {
                    callback(null)
                }
            }
        }.start()
    }

    /**
     * Scales the 50dp base height by screen width in dp over 320, capped at 1.5 times; e.g. a
     * 1080px screen at density 2.625 is about 411dp, ratio 1.29, height 64.3dp, about 168px, while
     * any screen 480dp or wider gets 75dp.
     */
    private fun setBannerSize() {
        val bannerContainer = this

        // 배너 컨테이너 설정
        val density = resources.displayMetrics.density
        val baseHeight = 50
        val baseScreenWidth = 320.0f

        // 화면 비율 계산
        val screenWidth = resources.displayMetrics.widthPixels / density
        val screenRatio = screenWidth / baseScreenWidth

        // 적절한 높이 설정
        val maxScreenRatio = 1.5f

        val adjustedHeight = baseHeight * screenRatio.coerceAtMost(maxScreenRatio)
        // Width is the full screen in pixels, not the parent's width.
        val adjustedWidth = resources.displayMetrics.widthPixels

        val finalHeight = if (adjustedHeight > 80) 80f else adjustedHeight

        // 계산된 크기를 픽셀 단위로 변환하여 적용
        val layoutParams = bannerContainer.layoutParams
        if (layoutParams != null) {
            layoutParams.width = adjustedWidth
            layoutParams.height = (finalHeight * density).toInt()
            bannerContainer.layoutParams = layoutParams
        }

        val webViewLayoutParams = adWebView.layoutParams
        if (webViewLayoutParams != null) {
            webViewLayoutParams.width = adjustedWidth
            webViewLayoutParams.height = (finalHeight * density).toInt()
            adWebView.layoutParams = webViewLayoutParams
        }

        // Asks for a new layout pass so the changed sizes take effect.
        requestLayout()
    }
}
