/*
 * Shrinks a one-line text until it fits the width inside the padding. maxTextSize keeps the text
 * size the view had when it was built. Every change to the text or the view size calls refresh,
 * which starts from that size and steps down one pixel at a time.
 */
package app.cheers.utils

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view whose text shrinks to fit its width on one line, never growing past the size its
 * layout gives.
 */
class AutoResizeTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private val maxTextSize = textSize

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        refresh()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        refresh()
    }

    fun refresh() {
        val available = width - paddingLeft - paddingRight
        // Before layout the width is 0, so this also returns for text set while the superclass
        // constructor runs, before maxTextSize holds a value.
        if (available <= 0) return
        val measure = paint.apply { textSize = maxTextSize }
        var size = maxTextSize
        // Stops at 1 px even if the text is still too wide.
        while (size > 1f && measure.measureText(text.toString()) > available) {
            size -= 1f
            measure.textSize = size
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }
}
