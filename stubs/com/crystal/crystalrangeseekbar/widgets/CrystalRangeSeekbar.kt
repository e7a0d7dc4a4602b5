// Stand-in for the Crystal range seekbar library (not served here): a bar with two thumbs over a
// whole-number range, kept at least `gap` apart; the change listener hears every change.
package com.crystal.crystalrangeseekbar.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener
import kotlin.math.abs
import kotlin.math.roundToInt

class CrystalRangeSeekbar(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * This stub fixes the range at 18 to 60 and reads no range from its XML attributes, unlike the
     * library, which takes its range from its min_value and max_value attributes or its
     * setMinValue and setMaxValue calls.
     */
    private var minValue = 18f
    private var maxValue = 60f
    private var gap = 0f
    private var minStart = minValue
    private var maxStart = maxValue
    private var listener: OnRangeSeekbarChangeListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(233, 30, 99); strokeWidth = 6f }

    var selectedMinValue: Number = minValue.roundToInt()
        private set
    var selectedMaxValue: Number = maxValue.roundToInt()
        private set

    fun setGap(gap: Float) = apply { this.gap = gap }
    fun setMinStartValue(value: Number) = apply { minStart = value.toFloat() }
    fun setMaxStartValue(value: Number) = apply { maxStart = value.toFloat() }

    /** Takes the start values, within the range and the gap, as the selection. */
    fun apply() {
        select(minStart, maxStart)
    }

    fun setOnRangeSeekbarChangeListener(listener: OnRangeSeekbarChangeListener) {
        this.listener = listener
        listener.valueChanged(selectedMinValue, selectedMaxValue)
    }

    private fun select(low: Float, high: Float) {
        val min = low.coerceIn(minValue, maxValue - gap)
        val max = high.coerceIn(min + gap, maxValue)
        selectedMinValue = min.roundToInt()
        selectedMaxValue = max.roundToInt()
        listener?.valueChanged(selectedMinValue, selectedMaxValue)
        invalidate()
    }

    private fun x(value: Number) = paddingLeft + (width - paddingLeft - paddingRight) * (value.toFloat() - minValue) / (maxValue - minValue)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), 48)
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        canvas.drawLine(x(minValue), y, x(maxValue), y, paint)
        canvas.drawCircle(x(selectedMinValue), y, 16f, paint)
        canvas.drawCircle(x(selectedMaxValue), y, 16f, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val value = minValue + (event.x - paddingLeft) / (width - paddingLeft - paddingRight).coerceAtLeast(1) * (maxValue - minValue)
        if (abs(value - selectedMinValue.toFloat()) <= abs(value - selectedMaxValue.toFloat())) {
            select(value, selectedMaxValue.toFloat())
        } else {
            select(selectedMinValue.toFloat(), value)
        }
        return true
    }
}
