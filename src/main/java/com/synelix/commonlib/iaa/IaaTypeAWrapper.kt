/*
 * Builds a 90%-width image dialog with an accept button and a countdown close button, styled from
 * an IaaConfig. show creates and styles the Dialog, then has Picasso load the image.
 * ImageLoadCallback shows the dialog only after the image arrives, and it starts the countdown at
 * that point. Tapping the image or the accept button logs pressButton, opens marketUrl and
 * dismisses. countDownTimer is the state the countdown methods share, and dismissing the dialog
 * cancels it.
 */
package com.synelix.commonlib.iaa

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.CountDownTimer
import android.util.Log
import android.util.TypedValue
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.synelix.commonlib.CommonUtils
import com.synelix.commonlib.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

class IaaTypeAWrapper(val parameters: IaaConfig) : IaaDialog() {

    /**
     * Set by startCountdown and cleared by cancelCountdown, so dismissing can stop a running
     * timer.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Logs first, then opens the link with a new UrlHandlingWebViewClient if none was given. It
     * dismisses whether or not a target app exists. context must be an Activity because it is cast
     * for handleUrl.
     */
    private fun checkPressMarketBtn(urlHandler: CommonUtils.UrlHandlingWebViewClient?, context: Context) {
        ActionLogger.logAction(context, "pressButton", parameters.options)
        try {
            val linkHandler = urlHandler ?: CommonUtils.UrlHandlingWebViewClient()
            linkHandler.handleUrl(context as Activity, null, parameters.marketUrl)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }

        dismissSafely()
    }

    private fun setDialogWidth(context: Context, width: Int) {
        dialog?.findViewById<LinearLayout>(R.id.ll)?.apply {
            val height = context.resources.getDimensionPixelSize(R.dimen.iaa_image_dialog_bottom_layout_height)
            layoutParams = LinearLayout.LayoutParams(width, height)
        }
    }

    private fun setCancelButtonColor() {
        val dialog = dialog
        val button = dialog?.findViewById<TextView>(R.id.cancel_button)
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, for
        // example one without a leading #.
        button?.setTextColor(Color.parseColor(parameters.cancelBtnTextColor))
    }

    private fun applyBackgroundColor(layout: FrameLayout) {
        val bgCircle = layout.background
        (bgCircle as? GradientDrawable)?.apply {
            val cancelBtnBackgroundStr = parameters.cancelBtnBgColor
            setColor(Color.parseColor(cancelBtnBackgroundStr))
        }
    }

    private fun startCountdown(context: Context, urlHandler: CommonUtils.UrlHandlingWebViewClient?) {
        // Returns without a timer if either view is missing.
        val countdownButton = dialog?.findViewById<TextView>(R.id.cancel_button) ?: return
        val closeLayout = dialog?.findViewById<FrameLayout>(R.id.cancel_button_fl) ?: return

        // minDisplayDuration goes straight to CountDownTimer as milliseconds. For example, 5000
        // gives five seconds before the close button works.
        countDownTimer = CloseCountdownTimer(
            textView = countdownButton,
            layout = closeLayout,
            wrapper = this,
            context = context,
            handler = urlHandler,
            millis = parameters.minDisplayDuration.toLong()
        ).start()

        // Whatever path closes the dialog, this stops the timer, so onFinish never runs against a
        // dismissed dialog.
        dialog?.setOnDismissListener {
            cancelCountdown()
        }
    }

    // Entry points for ImageLoadCallback and CloseCountdownTimer
    internal fun callStartCountdown(context: Context, urlHandler: CommonUtils.UrlHandlingWebViewClient?) {
        startCountdown(context, urlHandler)
    }

    internal fun callCancelCountdown() {
        cancelCountdown()
    }

    internal fun callCheckPressMarketBtn(context: Context, urlHandler: CommonUtils.UrlHandlingWebViewClient?) {
        checkPressMarketBtn(urlHandler, context)
    }

    override fun show(context: Context, showOptions: IaaDialog.ShowOptions) {
        // Runs while dialog still refers to any earlier dialog, before it is reassigned below.
        dismissSafely()

        val screenWidth = getScreenWidth(context)
        // 0 means no WindowManager was found, so no dialog is created.
        if (screenWidth == 0) return

        val alertDialog = Dialog(context)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setContentView(R.layout.image_iaa_dialog)
        dialog = alertDialog

        // If the window is missing, dialog stays assigned but is never styled, loaded or shown.
        val alertDialogWindow = alertDialog.window ?: run {
            Log.e("ImageIaa", "alertDialog window is null")
            return
        }
        alertDialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        alertDialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back presses and outside taps do not close it. Closing is left to the click listeners.
        alertDialog.setCancelable(false)

        val layout = alertDialog.findViewById<FrameLayout>(R.id.cancel_button_fl)!!
        val imageView = alertDialog.findViewById<ImageView>(R.id.image)!!

        setDialogWidth(context, screenWidth)

        setupOkButton(context, showOptions)
        setCancelButtonColor()
        applyBackgroundColor(layout)
        setImageClickListener(imageView, context, showOptions)
        // Loading comes last because its callback shows the dialog and expects every view to be
        // ready.
        loadImage(screenWidth, imageView, layout, context, showOptions)
    }

    private fun setImageClickListener(imageView: ImageView, context: Context, showOptions: IaaDialog.ShowOptions) {
        imageView.setOnClickListener {
            // goMarket
            checkPressMarketBtn(showOptions.linkHandler, context)
        }
    }

    private fun loadImage(
        screenWidth: Int,
        imageView: ImageView,
        layout: FrameLayout,
        context: Context,
        showOptions: IaaDialog.ShowOptions
    ) {
        // loadIAA is logged before the outcome is known. showIAA is logged only on success, in the
        // callback.
        ActionLogger.logAction(context, "loadIAA", parameters.options)

        val callback = ImageLoadCallback(context, this, showOptions, layout)
        Picasso.get()
            .load(parameters.imageUrl)
            .transform(getTransformation(context))
            .resize(screenWidth, 0)
            .into(imageView, callback)
    }

    private fun setupOkButton(context: Context, showOptions: IaaDialog.ShowOptions) {
        val okButton = dialog?.findViewById<TextView>(R.id.ok_button) ?: return
        val textStyle = when (parameters.acceptBtnTextStyle) {
            "bold" -> Typeface.BOLD
            "italic" -> Typeface.ITALIC
            "bold_italic" -> Typeface.BOLD_ITALIC
            else -> Typeface.NORMAL
        }

        okButton.text = parameters.acceptBtnText
        okButton.setTextColor(Color.parseColor(parameters.acceptBtnTextColor))
        okButton.setTypeface(okButton.typeface, textStyle)
        parameters.acceptBtnTextSize?.let {
            // A value of 0 keeps the layout's text size. Any other value is converted to Int and
            // applied in sp.
            if (it.toInt() != 0)
                okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toInt().toFloat())
        }

        (okButton.background as? GradientDrawable)?.apply {
            val okButtonBackgroundStr = parameters.acceptBtnBgColor
            setColor(Color.parseColor(okButtonBackgroundStr))
        }

        okButton.setOnClickListener {
            // goMarket
            checkPressMarketBtn(showOptions.linkHandler, context)
        }
    }

    private fun cancelCountdown() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    companion object {
        /**
         * Returns 90% of the display width with integer math, for example 1080 * 90 / 100 = 972.
         * Returns 0 when the service is unavailable.
         */
        private fun getScreenWidth(context: Context): Int {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: run {
                Log.e("ImageIaa", "context windowManager is null")
                return 0
            }
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val width = size.x * 90 / 100
            return width
        }

        private fun getTransformation(context: Context): Transformation {
            val radius = CommonUtils.dpToPx(6f, context).toInt()
            return RoundedTransformation(radius, 0)
        }
    }
}
