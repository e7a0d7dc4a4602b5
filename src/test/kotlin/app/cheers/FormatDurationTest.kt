package app.cheers

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FormatDurationTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun durationsInTheFormsTheScreensUse() {
        // call timer: minutes and seconds; 1 h 2 min 5 s wraps the minutes
        assertEquals("02:05", formatDuration(ctx, 3_725_000))
        // service-closed countdown: hours and minutes
        assertEquals("01:02", formatDuration(ctx, 3_725_000, true, includeSeconds = false))
        // chat end countdown: words
        assertEquals("1 hr 2 min", formatDuration(ctx, 3_725_000, true, includeSeconds = false, format = true))
    }
}
