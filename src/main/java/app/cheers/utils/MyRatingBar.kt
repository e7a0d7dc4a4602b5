package app.cheers.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRatingBar

/**
 * The rating bar of the rating dialogs, styled by its layouts.
 */
class MyRatingBar(context: Context, attrs: AttributeSet? = null) : AppCompatRatingBar(context, attrs)
