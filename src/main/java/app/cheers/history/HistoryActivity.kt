/*
 * Shows the user's recent call history as a list, with native ads mixed into the rows. onCreate
 * subscribes a Firebase child listener to the last six user-call entries, and each added entry
 * becomes a row in HistoryAdapter. MoPubRecyclerAdapter wraps that adapter so ads can be placed
 * between rows, and ad requests carry gender and age keywords taken from UserSession's profile.
 * The "rate" extra may trigger a rating dialog. onDestroy releases the ad adapter, the helper's
 * listeners and the database listener, and Back returns to MainActivity.
 */
package app.cheers.history

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.cheers.AnalyticsLogger
import app.cheers.BaseActivity
import app.cheers.DividerDecoration
import app.cheers.R
import app.cheers.WrapContentLinearLayoutManager
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.defaultPreferences
import app.cheers.showCustomOkDialog
import app.cheers.showRateDialogIfNeeded
import app.cheers.main.MainActivity

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.mopub.nativeads.FacebookAdRenderer
import com.mopub.nativeads.GooglePlayServicesAdRenderer
import com.mopub.nativeads.MoPubNativeAdPositioning
import com.mopub.nativeads.MoPubRecyclerAdapter
import com.mopub.nativeads.MoPubStaticNativeAdRenderer
import com.mopub.nativeads.RequestParameters
import com.mopub.nativeads.ViewBinder

class HistoryActivity : BaseActivity() {

    /**
     * Built on first access, so the HistoryAdapter is created during onCreate, not at
     * construction.
     */
    private val historyHelperDelegate = lazy {
        HistoryAdapter(ctx)
    }

    val historyHelper: HistoryAdapter by historyHelperDelegate

    /**
     * A missing "rate" extra reads as 0, so neither rating branch in onCreate runs.
     */
    private val rateDelegate = lazy {
        intent.getIntExtra("rate", 0)
    }
    val rate: Int by rateDelegate

    private val nicknameDelegate = lazy {
        intent.getStringExtra("nickname")
    }
    val nickname: String? by nicknameDelegate

    private var adapter: MoPubRecyclerAdapter? = null

    override fun onBackPressed() {
        // This replaces the activity's own intent with one aimed at MainActivity, carrying "from"
        // = "history" so MainActivity can tell where the user came from.
        intent = Intent(this, MainActivity::class.java).apply {
            putExtra("from", "history")
        }
        // REORDER_TO_FRONT brings an existing MainActivity instance forward instead of stacking a
        // new one, and finish() then removes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        AnalyticsLogger.logEvent(ctx, "history activity")
        // Only the last six children by key are delivered: first the existing ones, then any added
        // later.
        DatabaseRefs.getUserCall().limitToLast(6).addChildEventListener(chatEventListener)

        val facebookViewBinder =
            FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.item_native)
                .titleId(R.id.native_ad_title)
                .adIconViewId(R.id.native_ad_icon_image)
                .callToActionId(R.id.my_call_to_action)
                .mediaViewId(R.id.native_ad_main_image)
                .textId(R.id.native_ad_text)
                .sponsoredNameId(R.id.native_ad_privacy_image_view)
                .build()

        // MOPUB: server side ad placement, identified through Ad Unit Id
        val viewBinder = ViewBinder.Builder(R.layout.item_native)
            .titleId(R.id.native_ad_title)
            .iconImageId(R.id.native_ad_icon_image)
            .callToActionId(R.id.my_call_to_action)
            .mainImageId(R.id.native_ad_main_image)
            .textId(R.id.native_ad_text)
            .privacyInformationIconImageId(R.id.native_ad_privacy_image_view)
            .build()

        val moPubStaticNativeAdRenderer = MoPubStaticNativeAdRenderer(viewBinder)
        val moPubAdPositioning = MoPubNativeAdPositioning.serverPositioning()
        // The MoPub adapter wraps historyHelper and inserts ads at positions supplied by the
        // server, so the RecyclerView gets this wrapper rather than the history adapter.
        adapter = MoPubRecyclerAdapter(this, historyHelper, moPubAdPositioning)

        //    MOPUB: call registerAdRenderer to render ads in FacebookAdRenderer supports Facebook
        adapter?.registerAdRenderer(FacebookAdRenderer(facebookViewBinder))

        //    MOPUB: call registerAdRenderer method to render ads in MoPubStaticNativeAdRenderer
        adapter?.registerAdRenderer(moPubStaticNativeAdRenderer)

        // ADMOB: register AdMob
        adapter?.registerAdRenderer(
            GooglePlayServicesAdRenderer(
                ViewBinder.Builder(R.layout.item_native)
                    .titleId(R.id.native_ad_title)
                    .iconImageId(R.id.native_ad_icon_image)
                    .callToActionId(R.id.my_call_to_action)
                    .mainImageId(R.id.native_ad_main_image)
                    .textId(R.id.native_ad_text)
                    .build(), null
            )
        )

        // Ad targeting keywords built from the user's gender and age
        val gender = if (UserSession.profile?.gender != null) {
            // Only "female" maps to f; any other value, or no gender, maps to m.
            if (UserSession.profile?.gender == "female") {
                "m_gender:f"
            } else {
                "m_gender:m"
            }
        } else {
            "m_gender:m"
        }
        var keyword = gender
        // With a profile the keyword gains the age, e.g. "m_gender:f,m_age:25"; without one it
        // stays the gender alone.
        UserSession.profile?.let {
            val age = it.age!!
            keyword = "$gender,m_age:$age"
        }
        val requestParameter = RequestParameters.Builder()
            .keywords(keyword)
            .build()
        adapter?.loadAds("YOUR_MOPUB_AD_UNIT_ID", requestParameter)
        findViewById<RecyclerView>(R.id.uiHistoryRecyclerView).layoutManager =
            WrapContentLinearLayoutManager(ctx)
        // The wrapping ad adapter is set here, not historyHelper itself.
        findViewById<RecyclerView>(R.id.uiHistoryRecyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.uiHistoryRecyclerView).addItemDecoration(
            DividerDecoration(
                ctx
            )
        )
        setSupportActionBar(findViewById(R.id.uiToolbar))
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.uiToolbarTitle).text = ctx!!.getString(R.string.text_history)
        if (rate == 1) {
            val rate1Count = this@HistoryActivity.defaultPreferences(ctx).getInt("rate1Count", 0)
            // The count is read before it is incremented, so the dialog appears on stored counts
            // 0, 5, 10…, which are the 1st, 6th and 11th visits with rate 1.
            if (rate1Count % 5 == 0) {
                showCustomOkDialog(ctx, ctx!!.getString(R.string.dialog_history_rate_1, nickname), { }, true)
            }
            // The count is incremented on every rate-1 visit, whether or not the dialog was shown.
            this@HistoryActivity.defaultPreferences(ctx).edit()
                .putInt("rate1Count", rate1Count + 1).apply()
        } else if (rate == 5) {
            showRateDialogIfNeeded(ctx!!)
        }
    }

    override fun onDestroy() {
        // Ads are destroyed first, then the helper's listeners are detached. The database listener
        // is removed before super.onDestroy.
        adapter?.destroy()
        historyHelper.detachListeners()
        DatabaseRefs.getUserCall().limitToLast(6).removeEventListener(chatEventListener)
        super.onDestroy()
    }

    private val chatEventListener = object : ChildEventListener {
        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
            // The hint is hidden as soon as any entry arrives, including "leave" entries that add
            // no row.
            findViewById<TextView>(R.id.uiHistoryHint)?.visibility = View.GONE

            if (snapshot.value == "leave") {
                // skip
            } else {
                // The snapshot key becomes the row id. A stored value of "caller" is passed with
                // role "callee", and any other value except "leave" is passed with role "caller".
                if (snapshot.value == "caller") {
                    historyHelper.addItem(snapshot.key!!, "callee", snapshot.value as String)
                } else {
                    historyHelper.addItem(snapshot.key!!, "caller", snapshot.value as String)
                }
            }
        }

        override fun onCancelled(error: DatabaseError) {}
        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
        override fun onChildRemoved(snapshot: DataSnapshot) {}
    }
}
