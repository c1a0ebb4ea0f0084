/*
 * Shows a popup banner for one HomeBannerInfo. Glide loads the banner image into the bg view, and
 * once a bitmap arrives the dialog window is resized to fit the image plus a 50dp strip. Tapping
 * the image opens the landing URL through an ACTION_VIEW intent. The close button or the back key
 * saves the checkbox state under a per-banner preference key and then dismisses. Rotation is
 * locked from onCreate until onDestroyView.
 */
package com.albetor.somtodo.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.widget.CheckBox
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.albetor.somtodo.R
import com.albetor.somtodo.api.item.HomeBannerInfo
import com.albetor.somtodo.util.EdgeToEdgeUtil
import com.albetor.somtodo.util.GaEventUtils
import com.albetor.somtodo.util.PrefUtils
import com.albetor.somtodo.util.SomLog
import com.albetor.somtodo.util.SomToast
import com.albetor.somtodo.util.Utils
import java.net.URLEncoder

class EventAdDialogFragment(
    private val loginType: String,
    private var userId: String,
    private var name: String,
    private val info: HomeBannerInfo,
) : DialogFragment(),
    View.OnClickListener {
    /**
     * Set in onCreateView; checkTodayVisible dereferences it with !!, so it must only run after
     * the view exists.
     */
    private var checkBox: CheckBox? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.disableRotation(activity)
    }

    override fun onDestroyView() {
        Utils.enableRotation(activity)

        dialog?.setDismissMessage(null)
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Window features must be requested before the dialog's content is set, so this comes
        // ahead of inflating and returning the view.
        dialog!!.window!!.requestFeature(STYLE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.dialog_event_ad_layout, container)
        EdgeToEdgeUtil.applyEdgeToEdgePadding(view)
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(requireActivity())
        checkBox = view.findViewById(R.id.nottoday)
        view.findViewById<View>(R.id.bg).setOnClickListener(this)
        view.findViewById<View>(R.id.close).setOnClickListener(this)
        // On success the listener resizes the window; on failure, or for a non-bitmap drawable,
        // the window keeps its default size.
        Glide
            .with(this)
            .load(info.bannerImg)
            .listener(
                createLogListener()
            ).into(view.findViewById<ImageView>(R.id.bg))

        // Acts only on ACTION_DOWN so one press is handled once, and returns true to consume the
        // key so the default back handling does not run as well.
        dialog!!.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
                checkTodayVisible()
                dialog!!.dismiss()
                return@setOnKeyListener true
            }
            false
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Logged on every attach, so the event fires once per time the dialog is attached.
        GaEventUtils.sendEvent(context, "BannerEvent", info.id, "Show")
    }

    private fun createLogListener(): RequestListener<Drawable> =
        object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean,
            ): Boolean {
                // Returning false lets Glide handle the failure on the target as usual.
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean,
            ): Boolean {
                // Only bitmap drawables carry pixel dimensions here; other drawable types skip the
                // resize.
                if (resource is BitmapDrawable) {
                    val bitmap = resource.bitmap
                    SomLog.d("Glide", String.format("bitmap %,d btyes, size: %d x %d", bitmap.byteCount, bitmap.width, bitmap.height))
                    bannerResizing(bitmap.width, bitmap.height)
                }
                // False lets Glide still set the drawable into the ImageView.
                return false
            }
        }

    data class Size(var width: Int, var height: Int)

    private fun bannerResizing(
        imgWidth: Int = 1,
        imgHeight: Int = 1,
    ) {
        /**
         * API 30+ measures the window bounds minus system bar insets; older versions fall back to
         * the deprecated display size.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = requireActivity().windowManager.currentWindowMetrics
            val insets =
                windowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            val (w, h) =
                calcBannerSize(
                    windowMetrics.bounds.width() - insets.left - insets.right,
                    windowMetrics.bounds.height() - insets.top - insets.bottom,
                    imgWidth,
                    imgHeight,
                )
            dialog!!.window?.run {
                setLayout(w, h)
                setGravity(Gravity.CENTER)
            }
        } else {
            val window: Window = dialog!!.window!!
            val display = Point()
            @Suppress("DEPRECATION")
            window.windowManager.defaultDisplay.getSize(display)
            val (w, h) =
                calcBannerSize(
                    display.x,
                    display.y,
                    imgWidth,
                    imgHeight,
                )
            window.setLayout(w, h)
            window.setGravity(Gravity.CENTER)
        }
    }

    /**
     * Fits the image to 80% of screen width plus buttonHeight, then falls back to 80% of height.
     * With buttonHeight 150px and a 500x1000 image: on a 1000x2000 screen w=800, h=1600+150=1750.
     * On 1000x1600, 1750>=1600 gives h=1280+150=1430, w=1430/1000*500=715. The width there is
     * scaled from a height that includes the button strip.
     */
    private fun calcBannerSize(
        screenWidth: Int,
        screenHeight: Int,
        imgWidth: Int = 1,
        imgHeight: Int = 1,
    ): Size {
        val buttonHeight = Utils.dpToPx(requireContext(), 50)
        var w = (screenWidth * 0.8).toInt()
        var h = (w / imgWidth.toFloat() * imgHeight + buttonHeight).toInt()
        if (screenHeight <= h) {
            h = (screenHeight * 0.8).toInt() + buttonHeight
            w = (h / imgHeight.toFloat() * imgWidth).toInt()
        }
        return Size(w, h)
    }

    override fun onClick(view: View) {
        when (view.id) {
            // The banner image is the only tap that does not dismiss the dialog.
            R.id.bg -> {
                goToEventPage()
            }

            R.id.close -> {
                checkTodayVisible()
                dialog!!.dismiss()
            }

            else -> {
                dialog!!.dismiss()
            }
        }
    }

    private fun goToEventPage() {
        try {
            // With no landing URL the tap does nothing and no click event is sent.
            if (info.landingUrl.isEmpty()) return
            if (TextUtils.isEmpty(name)) {
                name = userId.split("@").toTypedArray()[0]
            }
            // These locals shadow the fields, so only encoded values reach the URL.
            val name = URLEncoder.encode(name, "utf-8")
            val userId = URLEncoder.encode(userId, "utf-8")

            val intent = Intent(Intent.ACTION_VIEW)
            val url =
                if (info.landingUrl.contains("qcomment")) {
                    // The landing URL acts as a format string whose placeholders take name, userId
                    // and loginType in that order.
                    java.lang.String.format(info.landingUrl, name, userId, loginType)
                } else {
                    info.landingUrl
                }
            intent.data = Uri.parse(url)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            requireActivity().startActivity(intent)
            GaEventUtils.sendEvent(context, "BannerEvent", info.id, "Click")
        } catch (e: Exception) {
            SomToast.show(activity, "오류가 발생했습니다.")
        }
    }

    private fun checkTodayVisible() {
        // The key is per banner id. The checkbox value is always written, so an unchecked box
        // stores false, and the NotShowAgain event is sent on every call.
        val key = String.format("evb_not_show_again_%s", info.id)
        PrefUtils.setBoolean(activity, key, checkBox!!.isChecked)
        GaEventUtils.sendEvent(context, "BannerEvent", info.id, "NotShowAgain")
    }
}
