/*
 * Robolectric tests that drive the profile and history screens against the database. They cover
 * the profile form's checks, a photo crop that uploads and saves, linking a Facebook account, the
 * history list of past calls with its friend requests and reports, and the store rating prompt
 * after a rated call. signedIn runs before every test: it signs Amy in, registers two content
 * providers and writes her public profile, so each test starts from that state. A test builds an
 * activity, acts on its views, calls settle() so pending database work runs, then checks what
 * read() returns.
 */
package app.cheers.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import app.cheers.Phone
import app.cheers.Phone.read
import app.cheers.Phone.settle
import app.cheers.PlayServicesPresent
import app.cheers.R
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.history.HistoryActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.picasso.PicassoProvider
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Instrumenting the gms common package lets the PlayServicesPresent shadow apply to its classes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
class ProfileAndHistoryTest {
    /**
     * Amy's id from signInAmy; callBob writes it as the caller of each record, and the Facebook
     * test checks that the signed-in user still has it.
     */
    private lateinit var uid: String

    @Before
    fun signedIn() {
        uid = Phone.signInAmy()
        // Picasso and the Facebook SDK set themselves up from these providers, so both are created
        // by hand under app-prefixed authorities.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "app.cheers.com.squareup.picasso")
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider::class.java, "app.cheers.FacebookInitProvider")
        // safeMode starts true and age at 25, so the saved form can be told apart from this seed:
        // the first test expects false and 26.
        DatabaseRefs.getUserPublicProfile().setValue(mapOf("nickname" to "Amy", "gender" to "female", "age" to 25, "location" to "Taipei", "safeMode" to true))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun profileEditRefusesBadEntriesThenSavesTheFormAndANewPhoto() {
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        settle()
        val done = profile.findViewById<View>(R.id.uiDone)
        val nickname = profile.findViewById<EditText>(R.id.uiNickname)
        val age = profile.findViewById<EditText>(R.id.uiAge)
        // An empty nickname on its own keeps Done disabled.
        nickname.setText("")
        assertFalse(done.isEnabled)
        nickname.setText("Amy B")
        // With a valid nickname, an age of 12 still keeps Done disabled.
        age.setText("12")
        assertFalse(done.isEnabled)
        // the age field takes digits only
        age.setText("")
        // Typed key by key, the letter O is refused, which leaves 26; the database later returns
        // it as 26L.
        Phone.type(age, "2O6")
        // Choosing No here is what turns the stored safeMode from true to false.
        profile.findViewById<RadioButton>(R.id.uiSafeModeNo).performClick()
        assertTrue(done.isEnabled)

        // a crop that is no image ends its progress
        val notes = Uri.fromFile(File(Phone.app.cacheDir, "notes.txt").apply { writeText("no image") })
        CropImage.activity(notes).start(profile)
        // The result is matched to the crop request by passing back the very intent the profile
        // started. The returned URI points at a text file, so loading it as an image fails, and
        // the progress bar must still end hidden.
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("CROP_IMAGE_EXTRA_RESULT", notes))
        assertEquals(View.GONE, profile.findViewById<View>(R.id.uiProgressBar).visibility)

        // a new photo: the crop the app asks for, answered by the crop screen
        val picked = File(Phone.app.cacheDir, "me.png")
        // A real 800 by 600 PNG gives the crop screen an image it can decode and scale to the
        // requested 400 by 400.
        picked.outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        CropImage.activity(Uri.fromFile(picked)).setRequestedSize(400, 400).start(profile)
        val request = shadowOf(profile).nextStartedActivityForResult.intent
        // The actual crop screen runs on the request, and its result code and intent are passed
        // back as if it had finished.
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, request).setup().get()
        shadowOf(profile).receiveResult(request, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        settle()
        // The upload writes a URL under profilePhoto before Done is pressed; fetching that URL
        // shows the stored file can be read and is not empty.
        val photo = read(DatabaseRefs.getUserPublicProfile().child("profilePhoto")) as String
        assertTrue(java.net.URL(photo).readBytes().isNotEmpty())

        // Done saves the whole form on top of the photo already stored.
        done.performClick()
        settle()
        @Suppress("UNCHECKED_CAST")
        val stored = read(DatabaseRefs.getUserPublicProfile()) as Map<String, Any?>
        // Numbers come back as Long, so age 26 is compared as 26L, and the photo URL must survive
        // the form save unchanged.
        assertEquals(listOf("Amy B", 26L, false, photo), listOf(stored["nickname"], stored["age"], stored["safeMode"], stored["profilePhoto"]))
        // The in-memory session profile is updated as well as the database.
        assertEquals(false, UserSession.profile!!.safeMode)
        assertEquals("Amy B", UserSession.profile!!.nickname)
    }

    /** A call Amy made to Bob, as the match server records it. */
    private fun callBob(recordId: String) {
        // The per-user call index gives Amy's role in the record; the six-call test expects the
        // history to list the record ids found here.
        DatabaseRefs.getUserCall().child(recordId).setValue("caller")
        // Both statuses start at 0. The friend-request test sees callerStatus turn to 1 when Amy
        // asks, and sets calleeStatus to 1 to stand for Bob's acceptance.
        DatabaseRefs.getCallRecord(recordId).setValue(mapOf("createdAt" to 1_765_900_000_000L, "caller" to uid, "callee" to "bob", "chatroomId" to "room-1",
            "callerProfile" to mapOf("nickname" to "Amy", "age" to 25, "gender" to "female"), "calleeProfile" to mapOf("nickname" to "Bob", "age" to 30, "gender" to "male"),
            "callerStatus" to 0, "calleeStatus" to 0))
    }

    @Test
    fun historyListsPastCallsAndAFriendRequestBecomesAFriendship() {
        callBob("record-1")
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        settle()
        val adapter = history.historyHelper
        val list = history.findViewById<RecyclerView>(R.id.uiHistoryRecyclerView)
        // Each call creates and binds a new view holder for position 0, so every assertion reads
        // the adapter's current data instead of an old view.
        fun row() = adapter.createViewHolder(list, adapter.getItemViewType(0)).also { adapter.bindViewHolder(it, 0) }.itemView
        // The directly bound row shows Bob, and the row the RecyclerView lays out at position 0
        // must show him too.
        assertEquals("Bob", row().findViewById<android.widget.TextView>(R.id.uiName).text.toString())
        // the list shows it through MoPub's adapter, which places no ad with no fill
        assertEquals("Bob", list.layoutManager!!.findViewByPosition(0)!!.findViewById<android.widget.TextView>(R.id.uiName).text.toString())

        // Asking for friendship sets the caller's status to 1 and marks Bob as "request" among
        // Amy's friends. It also adds exactly one make-friend task naming him, and single() fails
        // on zero tasks or on several.
        row().findViewById<View>(R.id.uiOk).performClick()
        settle()
        assertEquals(1L, read(DatabaseRefs.getCallRecord("record-1").child("callerStatus")))
        assertEquals("request", read(DatabaseRefs.getUserFriend().child("bob")))
        assertEquals("bob", ((read(DatabaseRefs.getMakeFriendTasks()) as Map<*, *>).values.single() as Map<*, *>)["toId"])
        // A fresh bind hides the button once the request is sent.
        assertEquals(View.GONE, row().findViewById<View>(R.id.uiOk).visibility)

        // Bob accepts
        DatabaseRefs.getCallRecord("record-1").child("calleeStatus").setValue(1)
        settle()
        // With both statuses at 1, the row shows the become-friend text.
        assertEquals(Phone.app.getString(R.string.becomeFriend), row().findViewById<android.widget.TextView>(R.id.uiStatus).text.toString())

        // A long press opens a dialog with a report option, which in turn opens a list dialog; its
        // first item is picked, and the report is stored under the record id.
        row().performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.uiReport).performClick()
        settle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        // a report from the history names the call
        assertEquals("history", (read(DatabaseRefs.getUserReport(friendUid = "record-1")) as Map<*, *>)["from"])
    }

    @Test
    fun fiveStarsForACallAskForAStoreRatingTheSecondTime() {
        // the app's config turns the prompt on
        FirebaseRemoteConfig::class.java.getDeclaredField("active").apply { isAccessible = true }.set(FirebaseRemoteConfig.getInstance(), mapOf("SHOW_GO_TO_RATE_GOOGLE_PLAY" to "true"))
        // The Remote Config flag is set by reflection on the instance's active values, and the
        // same rating intent then starts the history screen twice.
        val rated = Intent().putExtra("rate", 5).putExtra("nickname", "Bob")
        Robolectric.buildActivity(HistoryActivity::class.java, rated).setup()
        // The first five-star rating brings up no dialog; only the second launch shows the rate
        // prompt.
        assertNull(ShadowDialog.getLatestDialog())
        Robolectric.buildActivity(HistoryActivity::class.java, rated).setup()
        assertEquals(Phone.app.getString(R.string.rate_dialog_text), ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun historyListsTheLatestSixCalls() {
        // Push keys sort by creation time, so the seven records are in order from oldest to
        // newest. The screen is expected to keep the newest six and drop the first.
        val records = List(7) { DatabaseRefs.getUserCall().push().key!!.also { callBob(it) } }
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        settle()
        assertEquals(records.drop(1), history.historyHelper.histories.map { it.id })
    }

    @Test
    fun aFacebookAccountIsLinkedFromTheProfile() {
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        settle()
        profile.findViewById<View>(R.id.uiFacebookLogin).performClick()
        // The click starts Facebook's login screen for a result, and its intent carries the login
        // request that the answer must refer to.
        val login = shadowOf(profile).nextStartedActivityForResult
        // Facebook's answer: its login screen's result carrying the new access token
        val request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<android.os.Parcelable>("request")!!
        // A token with fixed values whose granted permissions are email and public_profile.
        val token = com.facebook.AccessToken("fb-token-of-amy", "000000000000000", "10001", listOf("email", "public_profile"), null, null,
            com.facebook.AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        // LoginClient.Result.createTokenResult is not public, so it is called by reflection to
        // build the same parcel the login screen would return.
        val result = Class.forName("com.facebook.login.LoginClient\$Result").getDeclaredMethod("createTokenResult", request.javaClass, com.facebook.AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, token) as android.os.Parcelable
        // The answer is delivered against the login intent so that the request code matches.
        shadowOf(profile).receiveResult(login.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        settle()
        // Linking stores an fbLogin preference and shows the done text.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(profile).getBoolean("fbLogin", false))
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.uiLoginDoneText).visibility)
        // After linking, the Firebase user is still Amy, so the Facebook account was attached to
        // her rather than signing in a new user.
        assertEquals(uid, com.google.firebase.auth.FirebaseAuth.getInstance().currentUser!!.uid)
    }
}
