/*
 * Holds app-wide helpers: logging and preference extensions, bitmap orientation and compression,
 * text sharing, a set of rounded custom dialogs, duration formatting, and the profile,
 * coin-exchange, invite and rating popups. Most dialog helpers cast the Context to Activity,
 * return early if it is finishing, build a title-less Dialog with a full-width transparent window,
 * then wire OK and cancel views so each runs the caller's lambda and then dismisses. The image
 * path chains toCompressedStream into getExifRotation, which resolves a file path through
 * getRealPathFromUri. The coin, invite and rating prompts read shared state from UserSession,
 * RewardManager, Firebase Remote Config and the default SharedPreferences.
 */
package app.cheers

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.LabeledIntent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.media.ExifInterface
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import app.cheers.data.DiamondEvent
import app.cheers.data.PointEvent
import app.cheers.data.RewardManager
import app.cheers.data.UserSession
import app.cheers.model.Profile
import app.cheers.dialog.RateDialog
import app.cheers.main.MatchFragment
import app.cheers.utils.AutoResizeTextView
import app.cheers.utils.IntRangeInputFilter

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import jp.wasabeef.picasso.transformations.BlurTransformation
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.Calendar
import java.util.Locale

/**
 * Uses the receiver's fully qualified runtime class name as the log tag, so each caller logs under
 * its own class.
 */
fun Any.logDebug(text: String) {
    Log.d(this::class.java.name, text)
}

fun Any.logError(text: String) {
    Log.e(this::class.java.name, text)
}

/**
 * The receiver is ignored and the preferences come from ctx alone, which is why callers write
 * ctx.defaultPreferences(ctx).
 */
fun Any.defaultPreferences(ctx: Context): SharedPreferences {
    return PreferenceManager.getDefaultSharedPreferences(ctx)
}

/**
 * Reads the EXIF orientation of the file at the path and returns a new rotated or mirrored bitmap.
 * Normal, undefined, transpose and transverse orientations all fall through and return the input
 * unchanged. If ExifInterface cannot read the file, its IOException reaches the caller.
 */
fun correctOrientation(bitmap: Bitmap, imageAbsolutePath: String): Bitmap {
    val ei = ExifInterface(imageAbsolutePath)
    val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> return rotateBitmap(bitmap, 90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> return rotateBitmap(bitmap, 180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> return rotateBitmap(bitmap, 270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> return flipBitmap(bitmap, true, false)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> return flipBitmap(bitmap, false, true)
    }
    return bitmap
}

/**
 * With filter set to true, createBitmap returns a bitmap sized to the rotated bounds, so 90 or 270
 * degrees swaps the sides (800x600 becomes 600x800). The source bitmap is not recycled here.
 */
fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
    val matrix = Matrix()
    matrix.postRotate(degrees)
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

// Decodes the image downsampled, applies its EXIF rotation and re-encodes it as JPEG.
fun Uri.toCompressedStream(ctx: Context): InputStream? {
    // Only FileNotFoundException from opening the content is turned into null. Any other exception
    // reaches the caller.
    try {
        val contentResolver = ctx.contentResolver
        val stream = contentResolver.openInputStream(this)
        var options = BitmapFactory.Options()
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the size
        // is known before choosing a sample size.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeStream(stream, null, options)
        stream?.close()

        var maxSize = if (options.outHeight > options.outWidth) options.outHeight else options.outWidth
        var scale = 1

        // Example: a 4000 px long side halves to 2000 and then 1000, giving scale 4. After the
        // step back below, inSampleSize is 2 and the image decodes at about 2000 px. A 1000 px
        // image skips the loop and keeps scale 1.
        while (maxSize >= 1200) {
            maxSize /= 2
            scale *= 2
        }

        options.inSampleSize = scale
        // The loop overshoots by one step, so go back one power of two.
        if (options.inSampleSize != 1) {
            options.inSampleSize = options.inSampleSize / 2
        }
        options.inJustDecodeBounds = false
        // These two flags are ignored on Android 5.0 and later.
        options.inPurgeable = true
        options.inInputShareable = true

        val mi = ActivityManager.MemoryInfo()
        val activityManager = ctx.getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)
        // 1048576 is 1024*1024, so this converts available bytes to MiB.
        val availableMegs = mi.availMem / 1048576L
        val minAvailableMegs = 400L
        // Under 400 MiB of free memory, RGB_565 halves the bytes per pixel (2 instead of 4).
        // Doubling the sample size, for example from 2 to 4, also quarters the pixel count.
        if (minAvailableMegs > availableMegs) {
            options.inPreferredConfig = Bitmap.Config.RGB_565
            options.inSampleSize = options.inSampleSize * 2
        }

        // The first stream was consumed by the bounds-only decode, so the content is opened again
        // for the real decode. Content that is no image gives no stream.
        var bitmap = contentResolver.openInputStream(this)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null
        // getExifRotation returns 0 whenever the path or the EXIF data cannot be read, so the
        // matrix is then the identity.
        val exifRotation = getExifRotation(ctx, this)
        val matrix = Matrix()
        matrix.postRotate(exifRotation.toFloat())
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // createBitmap returns the same instance when the matrix is the identity over the whole
        // bitmap, so the source is recycled only when a new bitmap was made.
        if (bitmap != rotated) {
            bitmap.recycle()
            bitmap = rotated
        }

        val bos = ByteArrayOutputStream()
        // JPEG quality 70. The bitmap can be recycled right after, because the encoded bytes are
        // already in bos.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos)
        bitmap.recycle()

        // The whole JPEG stays in memory, and the caller reads it through a stream over that byte
        // array.
        return ByteArrayInputStream(bos.toByteArray())
    } catch (e: FileNotFoundException) {
        return null
    }

}

// Offers the text only to LINE share targets (excluding its Keep activity).
fun shareText(ctx: Context, text: String,
              chooserText: String = "選擇要分享的App，並直接告訴好友請他點擊連結下載Cheers，提高拿鑽石機率！") {
    val share = Intent(Intent.ACTION_SEND)
    share.type = "text/plain"
    // Lists every activity that accepts a plain-text ACTION_SEND. The match below is a
    // case-sensitive substring test on the package name and the activity class name.
    val resolveInfos = ctx.packageManager.queryIntentActivities(share, 0)
    val targetedShareIntents = ArrayList<Intent>()

    if (resolveInfos.size > 0) {
        for (i in resolveInfos.indices) {
            val info = resolveInfos[i]
            if (info.activityInfo.packageName.contains("line")) {
                if (!info.activityInfo.name.contains("keep")) {
                    // Each matching activity gets its own explicit intent that carries the text.
                    // The LabeledIntent wrapper keeps that app's label and icon in the chooser.
                    val targetedShare = Intent()
                    targetedShare.component = ComponentName(
                            info.activityInfo.packageName,
                            info.activityInfo.name)
                    targetedShare.action = Intent.ACTION_SEND
                    targetedShare.putExtra(Intent.EXTRA_TEXT, text)
                    targetedShare.type = "text/plain"
                    targetedShare.`package` = info.activityInfo.packageName
                    val tmp = LabeledIntent(
                            targetedShare,
                            info.activityInfo.packageName,
                            info.loadLabel(ctx.packageManager),
                            info.icon
                    )

                    targetedShareIntents.add(tmp)
                }
            }

        }
    }
    // With no matching target, the function returns without showing any chooser.
    if (targetedShareIntents.size <= 0) return

    // The first match becomes the chooser's main intent and the rest go in as
    // EXTRA_INITIAL_INTENTS. For example, three matches give one main intent plus an array of two.
    val chooserIntent = Intent.createChooser(
            targetedShareIntents.removeAt(0),
            chooserText
    )
    val intentArray = arrayOfNulls<LabeledIntent>(targetedShareIntents.size)
    if (targetedShareIntents.size > 0) {

        for (i in targetedShareIntents.indices) {

            // The cast always holds, because only LabeledIntent instances were added to the list.
            intentArray[i] = targetedShareIntents[i] as LabeledIntent
        }
    }
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
    // Any failure to start the chooser is swallowed, so the caller gets no signal.
    try {
        ctx.startActivity(chooserIntent)
    } catch (e: Exception) {
    }

}

fun showTitledAlert(ctx: Context, title: String, text: String, positiveButtonClicked: () -> Unit) {
    // A Context that is not an Activity throws ClassCastException here, and the same holds for
    // every helper that uses this cast.
    if ((ctx as Activity).isFinishing)
        return

    AlertDialog.Builder(ctx).apply {
        setTitle(title)
        setMessage(text)
        setPositiveButton(R.string.ok, { dialog, which -> positiveButtonClicked() })
        // The dialog is non-cancelable, so only the positive button closes it.
        setCancelable(false)
    }.create().apply {
        show()
        // getButton returns the button only after show(), which is why the color is set after it.
        getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ctx.getResources().getColor(R.color.colorPrimary))
    }

}

fun showAlert(ctx: Context, text: String, positiveButtonClicked: () -> Unit) {
    // The text is passed as the title and the message is empty, so the text shows in the title
    // area.
    showTitledAlert(ctx, text, "", positiveButtonClicked)
}

/**
 * Hides the cancel view. With cancelable false and clickable false, nothing in this function lets
 * the user close the dialog.
 */
fun showCustomDialog(ctx: Context, text: String, okText: String, positiveButtonClicked: () -> Unit,
                     cancelable: Boolean = true, clickable: Boolean = true) {
    if ((ctx as Activity).isFinishing) return
    val dialog = Dialog(ctx)
    dialog.apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_round_custom)
        window.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            // The transparent window background lets the layout's own rounded shape show instead
            // of the default dialog frame.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        setCancelable(cancelable)
    }
    val message: TextView = dialog.findViewById(R.id.text)
    val ok: TextView = dialog.findViewById(R.id.uiOk)

    message.apply {
        setText(text)
        // ScrollingMovementMethod lets text longer than the view scroll inside the TextView.
        movementMethod = ScrollingMovementMethod()
    }
    ok.apply {
        setText(okText)
        setOnClickListener {
            positiveButtonClicked()
            dialog.dismiss()
        }
        isEnabled = clickable
    }
    dialog.findViewById<View>(R.id.uiCancel).visibility = View.GONE
    dialog.show()
}

fun showCustomOkDialog(ctx: Context, text: String, positiveButtonClicked: () -> Unit,
                       cancelable: Boolean = true) {
    showCustomDialog(ctx, text, ctx.getString(R.string.ok), positiveButtonClicked, cancelable, true)
}

/**
 * Delegates to showDialogWithOkAndCancel with a no-op negative callback, so the cancel view stays
 * visible and only dismisses.
 */
fun showOkDialog(ctx: Context, text: String, okText: String, positiveButtonClicked: () -> Unit,
                 hint: String? = null) {
    showDialogWithOkAndCancel(ctx, text, okText, positiveButtonClicked, {}, 16f, hint)
}

/**
 * The dialog is always cancelable here, so a back press or outside touch dismisses it without
 * calling either callback.
 */
fun showDialogWithOkAndCancel(ctx: Context, text: String, okText: String = ctx.getString(R.string.ok),
                              positiveButtonClicked: () -> Unit = {}, negativeButtonClicked: () -> Unit = {},
                              textSize: Float = 16f, hint: String? = null, clickable: Boolean = true) {
    if ((ctx as Activity).isFinishing) return
    val dialog = Dialog(ctx)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_round_custom)
    // GridLayout.LayoutParams inherits these constants from ViewGroup.LayoutParams, so the values
    // match the other dialogs.
    dialog.window.setLayout(GridLayout.LayoutParams.MATCH_PARENT, GridLayout.LayoutParams.WRAP_CONTENT)
    dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.setCancelable(true)
    val message: TextView = dialog.findViewById(R.id.text)
    val ok: TextView = dialog.findViewById(R.id.uiOk)
    val hintText: TextView = dialog.findViewById(R.id.uiHint)
    message.apply {
        setText(text)
        movementMethod = ScrollingMovementMethod()
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
    }
    ok.apply {
        setText(okText)
        setOnClickListener({
            positiveButtonClicked()
            dialog.dismiss()
        })
        isEnabled = clickable
    }
    // The hint view appears only for a non-null hint. An empty string still makes the view
    // visible.
    if (hint != null) {
        hintText.visibility = View.VISIBLE
        hintText.text = hint
    }
    dialog.findViewById<View>(R.id.uiCancel).setOnClickListener {
        negativeButtonClicked()
        dialog.dismiss()
    }
    dialog.show()
}

fun showCancelOkDialog(ctx: Context, text: String, positiveButtonClicked: () -> Unit,
                       negativeButtonClicked: () -> Unit = {}, hint: String? = null) {
    showDialogWithOkAndCancel(ctx, text, ctx.getString(R.string.ok), positiveButtonClicked,
            negativeButtonClicked, 16f, hint)
}

/**
 * Uses a separate layout whose cancel view is a labelled text button. It has no clickable or
 * text-size options, and it is always cancelable.
 */
fun showCustomDialogWithOkButtonAndCancelTextButton(ctx: Context, text: String,
                                     okText: String = ctx.getString(R.string.ok), positiveButtonClicked: () -> Unit,
                                     cancelText: String = ctx.getString(R.string.cancel),
                                     negativeButtonClicked: () -> Unit) {
    if ((ctx as Activity).isFinishing) return

    val dialog = Dialog(ctx).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.round_custom_with_cancel_text_button)
        window.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        setCancelable(true)
    }

    val message: TextView = dialog.findViewById(R.id.text)
    val ok: TextView = dialog.findViewById(R.id.uiOk)
    val cancel: TextView = dialog.findViewById(R.id.uiCancel)

    message.setText(text)
    ok.apply {
        setText(okText)
        setOnClickListener() {
            positiveButtonClicked()
            dialog.dismiss()
        }
    }
    cancel.apply {
        setText(cancelText)
        setOnClickListener() {
            negativeButtonClicked()
            dialog.dismiss()
        }
    }
    dialog.show()
}

/**
 * Multiplies by the screen density without rounding. For example, 16 dp at density 2.0 gives 32.0
 * px.
 */
fun dpToPx(dp: Float, context: Context): Float {
    return dp * context.resources.displayMetrics.density
}

fun showTitledDialogWithOkAndCancel(ctx: Context, title: String, text: String,
                                    okText: String = ctx.getString(R.string.ok),
                                    positiveButtonClicked: () -> Unit = {}, negativeButtonClicked: () -> Unit = {},
                                    textSize: Float = 16f, hint: String? = null, clickable: Boolean = true,
                                    cancelable: Boolean = true) {
    if ((ctx as Activity).isFinishing) return
    val dialog = Dialog(ctx)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_round_title_custom)
    dialog.window.setLayout(GridLayout.LayoutParams.MATCH_PARENT, GridLayout.LayoutParams.WRAP_CONTENT)
    dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    // cancelable false blocks back-press and outside-touch dismissal, and it also hides the cancel
    // view below.
    dialog.setCancelable(cancelable)
    val titleText: TextView = dialog.findViewById(R.id.uiTitle)
    val message: TextView = dialog.findViewById(R.id.text)
    val ok: TextView = dialog.findViewById(R.id.uiOk)
    val hintText: TextView = dialog.findViewById(R.id.uiHint)
    titleText.text = title
    message.apply {
        setText(text)
        movementMethod = ScrollingMovementMethod()
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
    }
    ok.apply {
        setText(okText)
        setOnClickListener {
            positiveButtonClicked()
            dialog.dismiss()
        }
        isEnabled = clickable
    }
    if (hint != null) {
        hintText.visibility = View.VISIBLE
        hintText.text = hint
    }
    if (!cancelable) {
        dialog.findViewById<View>(R.id.uiCancel).visibility = View.GONE
    }
    // The listener is attached even when the view is hidden. It can only fire when cancelable is
    // true.
    dialog.findViewById<View>(R.id.uiCancel).setOnClickListener {
        negativeButtonClicked()
        dialog.dismiss()
    }
    dialog.show()
}

fun flipBitmap(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
    val matrix = Matrix()
    // A scale of -1 mirrors along that axis. Passing true for both flips gives the same image as a
    // 180-degree rotation.
    matrix.preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f)
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/**
 * Example: ms 3725000 gives 3725 s, so 1 h, 2 min and 5 s. The defaults give "02:05", and
 * includeHours gives "01:02:05". Hours are not wrapped, so 25 hours stays "25".
 */
fun formatDuration(ctx: Context, ms: Long, includeHours: Boolean = false, includeMinutes: Boolean = true,
                   includeSeconds: Boolean = true, format: Boolean = false): String {
    var output = ""
    val seconds = ms / 1000
    val hours = seconds / 3600
    val minutes = seconds / 60 % 60
    val remainderSeconds = seconds % 60

    if (includeHours) {
        // In formatted mode each unit is appended as " value unit". If hours are excluded, the
        // result starts with a space, for example " 30 <minute>".
        output = if (format) {
            hours.toString() + " " + ctx.getString(R.string.hour)
        } else {
            String.format(Locale.US, "%02d", hours)
        }
    }

    if (includeMinutes) {
        if (format) {
            output += " $minutes ${ctx.getString(R.string.minute)}"
        } else {
            // A colon is added only when an earlier unit has already written something.
            val timePrepend = if (output.trim().isNotEmpty()) ":" else ""
            output += timePrepend + String.format(Locale.US, "%02d", minutes)
        }
    }

    if (includeSeconds) {
        if (format) {
            output += " $remainderSeconds ${ctx.getString(R.string.second)}"
        } else {
            val timePrepend = if (output.trim().isNotEmpty()) ":" else ""
            output += timePrepend + String.format(Locale.US, "%02d", remainderSeconds)
        }
    }

    return output
}

/**
 * Any exception, including a null path from getRealPathFromUri, gives 0. Flip orientations also
 * give 0.
 */
fun getExifRotation(ctx: Context, uri: Uri): Int {
    try {
        val exif = ExifInterface(getRealPathFromUri(ctx, uri))
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> return 90
            ExifInterface.ORIENTATION_ROTATE_180 -> return 180
            ExifInterface.ORIENTATION_ROTATE_270 -> return 270
        }
    } catch (e: Exception) {
    }

    return 0
}

/**
 * Unlike the other dialog helpers, this one does not check whether the Activity is finishing. The
 * rate text comes from RewardManager's DIAMOND_COIN_EXCHANGE_RATE point value.
 */
fun showCoinExchangeDialog(ctx: Context) {
    val dialog = Dialog(ctx)
    with(dialog) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fragment_coin_exchange)
        window.setLayout(GridLayout.LayoutParams.MATCH_PARENT, GridLayout.LayoutParams.WRAP_CONTENT)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(true)
    }
    val exchangeRate = dialog.findViewById<TextView>(R.id.exchange_rate)
    val ok = dialog.findViewById<Button>(R.id.uiOk)
    val editText = dialog.findViewById<EditText>(R.id.amount)
    dialog.findViewById<AutoResizeTextView>(R.id.number).text = UserSession.diamond.toString()
    exchangeRate.text = "1 顆鑽石兌換 " + RewardManager.getPointValue(PointEvent.DIAMOND_COIN_EXCHANGE_RATE) + " 枚金幣"
    if (UserSession.diamond > 0) {
        // The upper bound is diamond balance minus the VIP_MATCH diamond points while
        // isVipMatchAvailable() is true. For example, 30 and 10 give an allowed range of 1..20.
        var maxIntAllow = UserSession.diamond.toInt()
        if (MatchFragment.ProfileFragmentFactory.isVipMatchAvailable()) {
            maxIntAllow -= RewardManager.getDiamondEventPoints(DiamondEvent.VIP_MATCH).toInt()
        }
        editText.filters = arrayOf<InputFilter>(IntRangeInputFilter(1, maxIntAllow))

    } else {
        // With no diamonds, the range is 0..diamond.
        editText.filters = arrayOf<InputFilter>(IntRangeInputFilter(0, UserSession.diamond.toInt()))
    }
    editText.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

        }

        // OK is enabled only when the text parses to a positive integer. Empty, null or
        // non-numeric text throws NumberFormatException and disables it.
        override fun afterTextChanged(editable: Editable?) {
            try {
                ok.isEnabled = Integer.valueOf(editable?.toString()) > 0
            } catch (e: Exception) {
                ok.isEnabled = false
            }

        }
    })
    // The exchange dialog is dismissed at once, and the confirmation reads editText.text only when
    // its own OK is pressed. RewardManager gets the negated amount, so 5 becomes -5. A failure is
    // swallowed, and no toast is shown.
    ok.setOnClickListener() {
        showCancelOkDialog(ctx, "鑽石兌換成金幣無法復原哦，是否確認將 ${editText.text} 鑽石兌換為金幣？", {
            try {
                RewardManager.recordCoinExchange(Integer.valueOf(editText.text.toString()) * -1)
                ctx.showToast("兌換成功")
            }catch (e:Exception){}
        })
        dialog.dismiss()
    }
    dialog.findViewById<View>(R.id.uiCancel).setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}

/**
 * Uses the device's default time zone. The same instant can therefore fall on different days of
 * the month in different zones.
 */
fun dayOfMonth(time: Long): Int {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = time
    return calendar.get(Calendar.DAY_OF_MONTH)
}

/**
 * A content URI is looked up in the MediaStore DATA column. A file URI returns its path, and any
 * other scheme returns null.
 */
fun getRealPathFromUri(context: Context, contentUri: Uri): String? {
    var cursor: Cursor? = null
    try {
        if (contentUri.scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = context.contentResolver.query(contentUri, proj, null, null, null)
            val column_index = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor!!.moveToFirst()
            return cursor!!.getString(column_index)
        } else if (contentUri.scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
            return contentUri.path
        }
    } finally {
        if (cursor != null) {
            cursor!!.close()
        }
    }
    return null
}

fun showProfileDialog(ctx: Context, profile: Profile, blurPhoto: Boolean, showLastOnline: Boolean) {
    if ((ctx as Activity).isFinishing) return
    val dialog = Dialog(ctx)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.fragment_dialog_profile)
    dialog.window.setLayout(GridLayout.LayoutParams.MATCH_PARENT, GridLayout.LayoutParams.WRAP_CONTENT)
    dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.setCancelable(true)
    val profilePhoto: ImageView = dialog.findViewById(R.id.uiPhoto)
    val userName: TextView = dialog.findViewById(R.id.uiNickname)
    val userAgeAndGender: TextView = dialog.findViewById(R.id.uiAgeGender)
    val userLocation: TextView = dialog.findViewById(R.id.uiLocation)
    val question: TextView = dialog.findViewById(R.id.uiQuestion)
    val message: TextView = dialog.findViewById(R.id.text)
    val ok: TextView = dialog.findViewById(R.id.uiOk)
    val pb: ProgressBar = dialog.findViewById(R.id.uiProgressBar)
    val photoLayout: RelativeLayout = dialog.findViewById(R.id.uiPhotoRl)

    // A null or blank photo URL hides the whole photo container. Otherwise the progress bar shows
    // until Picasso reports success or error.
    if (profile.profilePhoto != null && profile.profilePhoto!!.isNotBlank()) {
        pb.visibility = View.VISIBLE

        if (blurPhoto) {
            val requestCreator = Picasso.get().load(profile.profilePhoto)
            // Blur uses radius 25 with sampling 2, then rounds corners at 24. The unblurred branch
            // rounds at 48 instead.
            requestCreator.transform(BlurTransformation(ctx, 25, 2))
            requestCreator.transform(RoundedCornersTransformation(24, 0))
            requestCreator
                    .into(profilePhoto, object : Callback {
                        override fun onError(e: Exception?) {
                            pb.visibility = View.GONE
                        }

                        override fun onSuccess() {
                            pb.visibility = View.GONE
                        }
                    })
        } else {
            val requestCreator = Picasso.get().load(profile.profilePhoto)
            requestCreator.transform(RoundedCornersTransformation(48, 0))
            requestCreator
                    .into(profilePhoto, object : Callback {
                        override fun onError(e: Exception?) {
                            pb.visibility = View.GONE
                        }

                        override fun onSuccess() {
                            pb.visibility = View.GONE
                        }
                    })
        }
    } else {
        photoLayout.visibility = View.GONE
    }

    // The question view is hidden only when both questions are blank. Otherwise each has its
    // newlines removed, and the two are joined by one newline.
    if (profile.question1.isNullOrBlank() && profile.question2.isNullOrBlank()) {
        question.visibility = View.GONE
    } else {
        question.text = profile.question1.replace("\n", "") + "\n" + profile.question2.replace("\n", "")
    }

    // Builds one "label:  value" line per non-empty field, in a fixed order, and skips empty
    // fields.
    var infoText = ""

    if (profile.constellation.isNotEmpty()) {
        infoText += ctx.getString(R.string.constellation) + ":  " + profile.constellation + "\n"
    }
    if (profile.relation.isNotEmpty()) {
        infoText += ctx.getString(R.string.relation) + ":  " + profile.relation + "\n"
    }
    if (profile.job.isNotEmpty()) {
        infoText += ctx.getString(R.string.job) + ":  " + profile.job + "\n"
    }
    if (profile.personality.isNotEmpty()) {
        infoText += ctx.getString(R.string.personality) + ":  " + profile.personality + "\n"
    }
    if (profile.looks.isNotEmpty()) {
        infoText += ctx.getString(R.string.looks) + ":  " + profile.looks + "\n"
    }
    if (profile.hobbies.isNotEmpty()) {
        infoText += ctx.getString(R.string.hobbies) + ":  " + profile.hobbies + "\n"
    }
    if (profile.dream.isNotEmpty()) {
        infoText += ctx.getString(R.string.dream) + ":  " + profile.dream + "\n"
    }
    if (profile.introduction.isNotEmpty()) {
        infoText += ctx.getString(R.string.introduction) + ":  " + profile.introduction + "\n"
    }
    // The safe-mode line is left out when the region is "us". A null safeMode shows as disabled,
    // because only true matches.
    if(MyApplication.region != "us") {
        if (profile.safeMode == true) {
            infoText += ctx.getString(R.string.safe_mode) + ":  " + ctx.getString(R.string.enabled) + "\n"
        } else {
            infoText += ctx.getString(R.string.safe_mode) + ":  " + ctx.getString(R.string.disabled) + "\n"
        }
    }


    if (showLastOnline) {
        val showLastOnline: Boolean = profile.showLastOnlineTime
        val lastOnlineTime: Long = profile.lastOnlineTime
        var lastOnlineTimeStr: String = ctx.getString(R.string.long_ago)
        // A lastOnlineTime of 0, or a profile hiding its online time, keeps the long_ago text.
        // Gaps over 24 h show more_than_a_day_ago, and gaps under 5 min show online_now. For
        // example, 3 h 20 min shows hours only ("3 <hour>"), and 30 min shows minutes only, each
        // followed by the ago string.
        if (lastOnlineTime != 0L && showLastOnline) {
            if (MyApplication.currentTime - lastOnlineTime > 24 * 60 * 60 * 1000) {
                lastOnlineTimeStr = ctx.getString(R.string.more_than_a_day_ago)
            } else if (MyApplication.currentTime - lastOnlineTime < 5 * 60 * 1000) {
                lastOnlineTimeStr = ctx.getString(R.string.online_now)
            } else {
                lastOnlineTimeStr = if (MyApplication.currentTime - lastOnlineTime > 60 * 60 * 1000) {
                    formatDuration(ctx, MyApplication.currentTime - lastOnlineTime, true, false, false, true) + ctx.getString(R.string.ago)
                } else {
                    formatDuration(ctx, MyApplication.currentTime - lastOnlineTime, false, true, false, true) + ctx.getString(R.string.ago)
                }
            }
        }
        infoText += ctx.getString(R.string.status) + ":  " + lastOnlineTimeStr + "\n"
    }
    message.text = infoText

    userName.text = profile.nickname
    // Any gender value other than "female" selects R.string.male.
    userAgeAndGender.text = profile.age.toString() + " " + ctx.getString(if (profile.gender == "female") R.string.female else R.string.male)
    userLocation.text = profile.location

    ok.setOnClickListener() {
        dialog.dismiss()
    }
    dialog.show()
}

fun Activity.hideKeyboard() {
    with(this) {
        val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Passes the focused view's window token. With no focused view, the token passed is null.
        inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }
}

fun ViewGroup.inflateLayout(layoutId: Int, attachToRoot: Boolean = false): View {
    // The parent supplies layout params, and by default the view is not attached, so the caller
    // must add it.
    return LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)
}

fun showInviteDialog(ctx: Context, reason: String) {
    if ((ctx as Activity).isFinishing) return
    val dialog = Dialog(ctx)
    with(dialog) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fragment_dialog_invite_code)
        window.apply {
            setLayout(GridLayout.LayoutParams.MATCH_PARENT, GridLayout.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }
    val message = dialog.findViewById<TextView>(R.id.text)

    // The referral amount is the REFERRER_DIAMOND remote-config string, inserted as is.
    message.text = "當好友透過你的邀請連結下載 Cheers\n" +
            "\uD83D\uDC8E你就免費賺 " + FirebaseRemoteConfig.getInstance().getString("REFERRER_DIAMOND") + " 顆鑽石\uD83D\uDC8E\n" +
            "好友也會馬上獲得 5 個哦\n邀請越多鑽石越多無上限！"

    val user = UserSession.getCurrentUser()
    // The shared link embeds the current user's uid. With no signed-in user, the template writes
    // the literal "null".
    val text = "Hi 我在 Cheers 送了五顆鑽石給你哦～～～ \n" +
            "免費領取鑽石一起來聊天吧 \uD83D\uDC96  \n" +
            "排行榜第 1 名的匿名交友軟體 Cheers（原價$120） \n" +
            "現在加入 25萬 用戶，即享終身免費爽爽用\uD83D\uDE09 \n" +
            "真心推薦給你 My Friend！\nhttps://invite.example/invite.html?id=${user?.uid}"

    dialog.findViewById<View>(R.id.uiCancel).setOnClickListener {
        dialog.dismiss()
    }
    dialog.findViewById<View>(R.id.uiOk).setOnClickListener {
        shareText(ctx, text)
        dialog.dismiss()
    }
    dialog.show()
}

/**
 * Blank text is skipped. A duration of 0 equals Toast.LENGTH_SHORT.
 */
fun Context.showToast(text: CharSequence, duration: Int = 0) {
    if (text.trim().isNotEmpty()) {
        // An Activity posts the toast to its UI thread, so it can be called from a worker thread.
        // Other contexts show it directly, so they must already be on a thread with a Looper.
        if (this is Activity) {
            this.runOnUiThread {
                Toast.makeText(this, text, duration).show()
                logDebug(text.toString())
            }
        } else {
            Toast.makeText(this, text, duration).show()
            logDebug(text.toString())
        }
    }
}

// Shows the rating prompt on the 1st, 4th, 7th... call until the user has rated.
fun showRateDialogIfNeeded(ctx: Context) {
    var rate5Count = ctx.defaultPreferences(ctx).getInt("rate5Count", 0)

    // The stored count before this call is checked. 0 gives (0-1)%3 = -1, so nothing shows. Counts
    // 1, 4 and 7, which are the 2nd, 5th and 8th calls, give 0. The prompt also needs the
    // rateGooglePlay preference to be unset and the remote flag to be on.
    if ((rate5Count - 1) % 3 == 0 && !ctx.defaultPreferences(ctx).getBoolean("rateGooglePlay", false)
            && FirebaseRemoteConfig.getInstance().getBoolean("SHOW_GO_TO_RATE_GOOGLE_PLAY")
            && !(ctx as Activity).isFinishing) {
        RateDialog(ctx).show()
    }
    // The counter goes up on every call, whether or not the prompt was shown.
    ctx.defaultPreferences(ctx).edit().putInt("rate5Count", ++rate5Count).apply()
}
