/*
 * Launches the app under Robolectric the way a phone does: it starts the launcher activity named
 * by the package manager's launch intent, then keeps draining the main looper and starting
 * whatever activity the current one asked for until none is pending. It walks the final activity's
 * decor view for visible texts and draws that view into a bitmap that is written as a PNG.
 */
package app.cheers

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): starts the manifest's launcher activity as a phone would, follows
 * the screens it opens, prints the texts on the last one and writes a PNG of it to
 * target/start-screen.png. Not part of the test run: `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Puts a fixed ANDROID_ID in the settings, so any code that reads the device id gets the
        // same value on each run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className).asSubclass(Activity::class.java), launcher).setup().get()
        while (true) {
            // Idling comes before the check, so activities started from posted callbacks are also
            // seen; the loop ends once nextStartedActivity returns null.
            shadowOf(Looper.getMainLooper()).idle()
            val next: Intent = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        }
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        // createBitmap throws on a width or height of zero, so an unmeasured decor view still gets
        // a 1x1 bitmap.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen image: target/start-screen.png")
    }

    /**
     * Depth-first: an INVISIBLE or GONE view prunes its whole subtree, and any TextView (buttons
     * and edit fields included) adds its text only if it is not blank.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
