/*
 * Checks how UrlHandlingWebViewClient.handleUrl turns links into started activities, reading each
 * Intent back through Robolectric's shadow of the activity. handleUrl returns whether it took the
 * link, and an ordinary web page gives false.
 */
package com.synelix.commonlib

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UrlOpenerTest {
    /**
     * Built when the class is constructed; JUnit makes a new instance for each test, so each test
     * gets a fresh activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val client = CommonUtils.UrlHandlingWebViewClient()

    /**
     * If nothing was started, nextStartedActivity is null, and Kotlin's null check on returning it
     * as Intent throws, failing the test.
     */
    private fun opened(url: String): Intent {
        client.handleUrl(activity, null, url)
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun linksGoToTheAppThatServesThem() {
        // without the Facebook app, a page link opens on the web
        assertEquals("https://www.facebook.com/12345", opened("fb://page/12345").dataString)
        // A Play Store details page becomes a market link for the same package id.
        assertEquals("market://details?id=app.other", opened("https://play.google.com/store/apps/details?id=app.other").dataString)
        assertEquals("market://details?id=app.other", opened("market://details?id=app.other").dataString)
        assertEquals("http://line.naver.jp/ti/p/cheers", opened("http://line.naver.jp/ti/p/cheers").dataString)
        // A mailto link becomes ACTION_SEND with the address in EXTRA_EMAIL.
        val mail = opened("mailto:help@cheers.example")
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("help@cheers.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertFalse(client.handleUrl(activity, null, "https://cheers.example/about"))
        // a store search link on a phone without a store app opens nothing
        shadowOf(activity.application).checkActivities(true)
        // With checkActivities on, Robolectric's startActivity throws when no activity resolves
        // the intent, yet handleUrl must still report the link as handled.
        assertTrue(client.handleUrl(activity, null, "market://search?q=cheers"))
    }
}
