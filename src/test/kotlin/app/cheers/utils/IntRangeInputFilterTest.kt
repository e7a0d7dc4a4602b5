/*
 * Tests IntRangeInputFilter by appending text at the end of an existing field, where a null result
 * lets the typed text through and an empty string refuses it.
 */
package app.cheers.utils

import android.app.Application
import android.text.SpannedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IntRangeInputFilterTest {
    private fun typed(filter: IntRangeInputFilter, existing: String, added: String) =
        filter.filter(added, 0, added.length, SpannedString(existing), existing.length, existing.length)

    @Test
    fun acceptsOnlyDigitsThatKeepTheAgeInRange() {
        val filter = IntRangeInputFilter(99, 18)
        // Typing 5 after 2 gives 25, which passes; 12 and a lone minus sign are refused.
        assertNull(typed(filter, "2", "5"))
        assertEquals("", typed(filter, "1", "2"))
        assertEquals("", typed(filter, "", "-"))
    }
}
