package com.synelix.commonlib

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.provider.Settings
import com.synelix.commonlib.startup.SessionStarter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import standin.commonlib.CommonLibServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SessionStarterTest {
    private var server: CommonLibServer? = null

    @After
    fun stop() {
        server?.stop()
        System.clearProperty("commonlib.server")
    }

    private fun serve(config: JSONObject) = CommonLibServer(CommonLibServer.defaultData().put("config", config)).start().also {
        server = it
        System.setProperty("commonlib.server", it.baseUrl)
    }

    private fun <T> await(check: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            check()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("nothing came")
    }

    @Test
    fun aForcedUpdateWinsOverAnOptionalOneAndCannotBeDismissed() {
        val server = serve(JSONObject().put("forcedUpdateVersion", 5).put("optionalUpdateVersion", 9).put("firstRateAppCount", 3))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")

        SessionStarter.launchWithOptions(activity, true, true, null)

        val dialog = await { ShadowAlertDialog.getLatestAlertDialog() as AlertDialog? }
        assertEquals(activity.getString(R.string.commonlib_forced_update_text), shadowOf(dialog).message)
        assertFalse(shadowOf(dialog).isCancelable)
        assertTrue(dialog.isShowing)
        // the rate counters are kept, and the install is registered with the server
        val prefs = activity.getSharedPreferences(activity.getString(R.string.lib_shared_pref_name), 0)
        await { prefs.getInt(activity.getString(R.string.pref_key_FirstRateAppCounter), 0).takeIf { it == 3 } }
        await { server.registrations.firstOrNull() }
    }
}
