package com.synelix.commonlib

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.commonlib.CommonLibServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class IaaTest {
    private lateinit var server: CommonLibServer
    private lateinit var activity: Activity
    private val results = ArrayList<IaaResult?>()
    private val listener = object : CommonUtils.UrlHandlingWebViewClient() {
        override fun setListener(result: IaaResult?) {
            results += result
        }
    }

    @Before
    fun open() {
        // the phone starts the app's content providers
        Robolectric.setupContentProvider(PicassoProvider::class.java, "app.cheers.com.squareup.picasso")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("commonlib.server")
    }

    private fun serve(iaa: JSONObject) {
        server = CommonLibServer(CommonLibServer.defaultData().put("iaa", iaa)).start()
        System.setProperty("commonlib.server", server.baseUrl)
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
    fun anImageIaaIsLoadedAndItsActionLogged() {
        serve(CommonLibServer.defaultData().getJSONObject("iaa"))
        CommonUtils.showAd(activity, false, null, listener)
        val result = await { results.firstOrNull() }
        assertEquals(7, result.id)

        CommonUtils.showAdWithClient(activity, listener, false)
        val log = await { server.actionLogs.firstOrNull { it.optString("action") == "loadIAA" } }
        assertEquals("cheers-shop", log.getString("iaaName"))
    }

    @Test
    fun aReplyWithoutTheRequiredFieldsShowsNothing() {
        serve(JSONObject().put("id", 8).put("type", "promotion").put("acceptBtnText", "Open"))
        CommonUtils.showAd(activity, false, null, listener)
        await { results.takeIf { it.isNotEmpty() } }
        assertNull(results.single())
        CommonUtils.showAdWithClient(activity, listener, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
