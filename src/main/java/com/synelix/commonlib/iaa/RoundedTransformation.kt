/*
 * Picasso transformation that redraws a loaded bitmap onto a transparent canvas of the same size,
 * inset by the margin, with only the top two corners rounded to the radius. transform paints
 * through a shader of the source. drawBorder shrinks the right and bottom edges by the margin.
 * drawRoundedShape lays a rounded strip over a plain rectangle so the lower corners stay square.
 */
package com.synelix.commonlib.iaa

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.squareup.picasso.Transformation

class RoundedTransformation(
    private val radius: Int,
    private val margin: Int
) : Transformation {
    private val diameter: Int = radius * 2

    override fun transform(source: Bitmap): Bitmap {
        val width = source.width
        val height = source.height

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint()
        paint.setAntiAlias(true)
        // A CLAMP shader with no matrix maps each canvas pixel to the source pixel at the same
        // spot, so the image is cropped to the shapes, not scaled.
        paint.setShader(BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))

        drawBorder(canvas, paint, width.toFloat(), height.toFloat())

        // Picasso expects the source to be recycled when a different bitmap is returned.
        source.recycle()
        return bitmap
    }

    /**
     * Picasso caches results by this key, so every parameter that changes the output has to appear
     * in it.
     */
    override fun key(): String = "RoundedTransformation(radius=$radius, margin=$margin, diameter=$diameter, cornerType=TOP)"

    private fun drawBorder(canvas: Canvas, paint: Paint, right: Float, bottom: Float) {
        drawRoundedShape(canvas, paint, right - margin, bottom - margin)
    }

    private fun drawRoundedShape(canvas: Canvas, paint: Paint, right: Float, bottom: Float) {
        // Rounded strip for the top corners; the plain rect below it keeps the bottom corners square
        val rectF: RectF = RectF(margin.toFloat(), margin.toFloat(),
            right, (margin + diameter).toFloat())
        canvas.drawRoundRect(rectF, radius.toFloat(), radius.toFloat(), paint)
        // Take a 200x100 source with radius 10 and margin 4. The strip covers (4,4)-(196,24) and
        // this rectangle covers (4,14)-(196,96). The two overlap, so the strip's rounded bottom
        // corners are hidden.
        canvas.drawRect(RectF(margin.toFloat(), (margin + radius).toFloat(), right, bottom), paint)
    }
}
