// Stand-in for the Android Image Cropper library (not served here): its crop request and an
// activity that crops the picked image to a centred square of the requested size and answers the
// cropped file's Uri, as the library's result does.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import java.io.File

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
    internal const val EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE"
    internal const val EXTRA_SIZE = "CROP_IMAGE_EXTRA_SIZE"
    internal const val EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT"
    internal const val EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR"

    @JvmStatic
    fun activity(uri: Uri?) = ActivityBuilder(uri)

    @JvmStatic
    fun getActivityResult(data: Intent?) =
        ActivityResult(data?.getParcelableExtra(EXTRA_RESULT), data?.getSerializableExtra(EXTRA_ERROR) as? Exception)

    class ActivityBuilder internal constructor(private val source: Uri?) {
        private var width = 0
        private var height = 0

        // These four setters ignore their argument and only return the builder, unlike the Android
        // Image Cropper library, where guidelines, crop shape, auto-zoom and the crop button title
        // each change the crop screen the user sees.
        fun setGuidelines(guidelines: CropImageView.Guidelines) = this
        fun setCropShape(shape: CropImageView.CropShape) = this
        fun setAutoZoomEnabled(enabled: Boolean) = this
        fun setCropMenuCropButtonTitle(title: CharSequence) = this
        fun setRequestedSize(width: Int, height: Int) = apply { this.width = width; this.height = height }

        private fun intent(context: Context) = Intent(context, CropImageActivity::class.java)
            .putExtra(EXTRA_SOURCE, source).putExtra(EXTRA_SIZE, intArrayOf(width, height))

        fun start(activity: Activity) = activity.startActivityForResult(intent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE)

        fun start(context: Context, fragment: Fragment) = fragment.startActivityForResult(intent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
    }

    class ActivityResult internal constructor(val uri: Uri?, val error: Exception?)
}

class CropImageView {
    enum class Guidelines { OFF, ON_TOUCH, ON }
    enum class CropShape { RECTANGLE, OVAL }
}

/** Crops at once, with no screen of its own: a centred square, scaled to the requested size. */
class CropImageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val source = intent.getParcelableExtra<Uri>(CropImage.EXTRA_SOURCE)!!
            val bitmap = contentResolver.openInputStream(source).use { BitmapFactory.decodeStream(it) }!!
            val side = minOf(bitmap.width, bitmap.height)
            val size = intent.getIntArrayExtra(CropImage.EXTRA_SIZE)!!
            val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
            val cropped = if (size[0] > 0 && size[1] > 0) Bitmap.createScaledBitmap(square, size[0], size[1], true) else square
            val file = File(cacheDir, "cropped-${System.currentTimeMillis()}.jpg")
            file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(RESULT_OK, Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)))
        } catch (e: Exception) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra(CropImage.EXTRA_ERROR, e))
        }
        finish()
    }
}
