/*
 * Runs the common library's start-up, registration and IAA jobs under Robolectric against a local
 * CommonLibServer, whose address is given in the commonlib.server system property. Each test calls
 * serve first, which starts the server with its default data plus one replaced part. The test then
 * drives the library and polls with await until the server has recorded what was sent or a dialog
 * has appeared. Polling is needed because the main looper only runs when the test moves it, while
 * results can arrive from other threads. After each test, stop ends the server and clears the
 * property.
 */
package com.synelix.commonlib

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import com.squareup.picasso.PicassoProvider
import com.synelix.commonlib.startup.SessionStarter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.commonlib.CommonLibServer

/** The library's jobs against its stand-in server on this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CommonLibServerTest {
    private lateinit var server: CommonLibServer
    private lateinit var activity: Activity
    /**
     * Each result the library passes to the listener, null included, in arrival order.
     */
    private val results = ArrayList<IaaResult?>()
    /**
     * Reflective handle on ReferrerRegistrar's static registering flag, read with getBoolean(null)
     * to tell when a registration attempt has ended.
     */
    private val registering = Class.forName("com.synelix.commonlib.referrer.ReferrerRegistrar").getDeclaredField("registering").apply { isAccessible = true }
    private val listener = object : CommonUtils.UrlHandlingWebViewClient() {
        override fun setListener(result: IaaResult?) {
            results += result
        }
    }

    @Before
    fun open() {
        // the phone starts the app's content providers and has an Android id
        Robolectric.setupContentProvider(PicassoProvider::class.java, "app.cheers.com.squareup.picasso")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    @After
    fun stop() {
        // a registration still under way would keep the next test's start from registering
        app.cheers.Phone.registrationAnswered()
        server.stop()
        System.clearProperty("commonlib.server")
    }

    /**
     * Replaces one top-level part of the default data, such as config or iaa, starts a server with
     * it and points the library at its base URL.
     */
    private fun serve(part: String, value: JSONObject) {
        server = CommonLibServer(CommonLibServer.defaultData().put(part, value)).start()
        System.setProperty("commonlib.server", server.baseUrl)
    }

    /**
     * Polls up to 200 times; each pass moves the main looper's clock 50 ms, returns the first
     * non-null value and otherwise sleeps 25 ms. Giving up takes 10 simulated seconds and at least
     * 5 real ones.
     */
    private fun <T> await(check: () -> T?): T {
        repeat(200) {
            // the clock moves too: Picasso batches its results 200 ms apart
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            check()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("nothing came")
    }

    @Test
    fun aForcedUpdateWinsOverAnOptionalOneAndCannotBeDismissed() {
        // the app is version 1359: both are for it and later ones
        serve("config", JSONObject().put("forcedUpdateVersion", 1359).put("optionalUpdateVersion", 1400).put("firstRateAppCount", 3))

        SessionStarter.launchWithOptions(activity, true, true, null)

        val dialog = await { ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog? }
        assertEquals(activity.getString(R.string.commonlib_forced_update_text), shadowOf(dialog).message)
        assertFalse(shadowOf(dialog).isCancelable)
        assertTrue(dialog.isShowing)
        // the rate counters are kept, and the install is registered with the server
        val prefs = activity.getSharedPreferences(activity.getString(R.string.lib_shared_pref_name), 0)
        // Waits until the first rate counter preference holds the server's firstRateAppCount of 3.
        await { prefs.getInt(activity.getString(R.string.pref_key_FirstRateAppCounter), 0).takeIf { it == 3 } }
        // The first registration the server recorded must carry the app's versionCode.
        assertEquals(1359, await { server.registrations.firstOrNull() }.getInt("versionCode"))
    }

    @Test
    fun aRegistrationThatFailedIsSentAgainOnTheNextStart() {
        // The server starts here, but the next line points the library elsewhere until the retry.
        serve("config", JSONObject())
        // nothing answers at first
        System.setProperty("commonlib.server", "http://127.0.0.1:9/")
        SessionStarter.launchWithOptions(activity, false, false, null)
        val prefs = activity.getSharedPreferences(activity.getString(R.string.lib_shared_pref_name), 0)
        // Waits for retryTime to reach 1 and for the registering flag to clear, so that an attempt
        // still running cannot swallow the second start.
        await { true.takeIf { prefs.getInt(activity.getString(R.string.pref_key_retryTime), 0) == 1 && !registering.getBoolean(null) } }
        System.setProperty("commonlib.server", server.baseUrl)
        // Now pointed at the live server, the second start sends the registration again.
        SessionStarter.launchWithOptions(activity, false, false, null)
        assertEquals(1359, await { server.registrations.firstOrNull() }.getInt("versionCode"))
    }

    @Test
    fun anImageIaaIsLoadedAndItsActionLogged() {
        serve("iaa", CommonLibServer.defaultData().getJSONObject("iaa"))
        // showAd fetches the IAA and hands the parsed result to the listener; 7 is the id in the
        // default iaa data.
        CommonUtils.showAd(activity, false, null, listener)
        assertEquals(7, await { results.firstOrNull() }.id)

        // showAdWithClient then shows what was fetched, and the server logs loadIAA with the IAA's
        // name.
        CommonUtils.showAdWithClient(activity, listener, false)
        val log = await { server.actionLogs.firstOrNull { it.optString("action") == "loadIAA" } }
        assertEquals("cheers-shop", log.getString("iaaName"))

        // its image arrives: the dialog shows it, logs it, and its button opens the store
        val dialog = await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        await { server.actionLogs.firstOrNull { it.optString("action") == "showIAA" } }
        dialog.findViewById<android.view.View>(com.synelix.commonlib.R.id.ok_button).performClick()
        await { server.actionLogs.firstOrNull { it.optString("action") == "pressButton" } }
        assertEquals("market://details?id=app.cheers", shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test
    fun anHtmlIaaShowsOnceItsPageHasLoadedAndItsStoreLinkCloses() {
        // A promotion with a page URL and a header color instead of an image.
        serve("iaa", JSONObject().put("id", 9).put("type", "promotion").put("title", "New in the shop").put("url", "https://shop.example/iaa").put("headerBgColor", "#E91E63"))
        CommonUtils.showAd(activity, false, null, listener)
        assertEquals(9, await { results.firstOrNull() }.id)

        // No listener this time; the result was already recorded by the showAd call above.
        CommonUtils.showAdWithClient(activity, null, false)
        shadowOf(Looper.getMainLooper()).idle()
        // IaaHolder's static current field holds the IaaDialog being built, whose dialog exists
        // before it is shown.
        val held = com.synelix.commonlib.iaa.IaaHolder::class.java.getDeclaredField("current").apply { isAccessible = true }.get(null)
        val dialog = (held as com.synelix.commonlib.iaa.IaaDialog).dialog!!
        assertFalse(dialog.isShowing)
        // the web engine, not rebuilt here, reports the page loaded: only then does the dialog show
        val page = dialog.findViewById<android.webkit.WebView>(R.id.iaaWebView)
        assertEquals("https://shop.example/iaa", shadowOf(page).lastLoadedUrl)
        // Calls the client's onPageFinished by hand, the step that makes the dialog show.
        shadowOf(page).webViewClient.onPageFinished(page, "https://shop.example/iaa")
        assertTrue(dialog.isShowing)
        assertEquals("New in the shop", dialog.findViewById<android.widget.TextView>(R.id.iaaDialogHeaderTextView).text)

        // The client takes over a store link, returning true, and closes the dialog before the
        // store opens.
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "market://details?id=app.cheers"))
        assertFalse(dialog.isShowing)
        assertEquals("market://details?id=app.cheers", shadowOf(activity).nextStartedActivity.data.toString())
    }

    @Test
    fun aReplyWithoutTheRequiredFieldsShowsNothing() {
        // This reply has an id, a type and button text but no title or url, so parsing gives null,
        // the only entry in results.
        serve("iaa", JSONObject().put("id", 8).put("type", "promotion").put("acceptBtnText", "Open"))
        CommonUtils.showAd(activity, false, null, listener)
        await { results.takeIf { it.isNotEmpty() } }
        assertNull(results.single())
        // Showing after a failed parse puts up no dialog.
        CommonUtils.showAdWithClient(activity, listener, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
