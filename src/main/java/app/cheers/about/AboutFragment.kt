/*
 * Shows the account and settings screen: a list of setting rows, the point and diamond counters,
 * and the actions started from them. When the view is created it fills an ArrayAdapter of
 * SettingItem rows through refreshSettingItems and installs a click handler that picks an action
 * by the row's label. It also attaches settingsListener to the user's point node, so each database
 * change animates the counters and updates UserSession and the analytics user properties. The
 * diamond animation starts only while the fragment is resumed; otherwise pendingAnimate holds it
 * until onResume. A local broadcast receiver rebuilds the list when server time or subscription
 * data changes, and onDestroyView detaches both the database listener and that receiver.
 */
package app.cheers.about

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.cheers.BaseActivity
import app.cheers.MyApplication
import app.cheers.R
import app.cheers.EventNames
import app.cheers.defaultPreferences
import app.cheers.showCoinExchangeDialog
import app.cheers.showToast
import app.cheers.AnalyticsLogger
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.history.HistoryActivity
import app.cheers.iab.IabActivity
import app.cheers.profile.ProfileActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import kotlinx.android.synthetic.main.fragment_about.view.*
import kotlinx.android.synthetic.main.setting_item.view.*

class AboutFragment : Fragment() {

    // Reads context on first access and keeps that value for the fragment's lifetime. If the first
    // access happens before attach, it stays null, and every later ctx!! throws.
    val ctx: Context? by lazy{
        context
    }

    companion object {
        fun newInstance(): AboutFragment {
            return AboutFragment()
        }
    }

    // One row of the settings list: a drawable resource and a label. The label is also the key the
    // click handler matches on.
    inner class SettingItem(val iconRes: Int, val text: String)

    private var rootView : View? = null

    // Shared with onResume so that an animation prepared by the latest snapshot can be started
    // later.
    val diamondAnimator = ValueAnimator()


    // Label of the rating row, read from remote config in onViewCreated. The click handler matches
    // this same value, so the row and its case stay in step.
    var rateText: String = ""

    private val settingsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot : DataSnapshot) {
            // A missing node or a value that is not a map gives null; the cached counters are then
            // set to 20 points and 0 diamonds with no animation.
            val userData = dataSnapshot.value as? HashMap<String, Any?>
            if (userData == null) {
                UserSession.points = 20
                UserSession.diamond = 0
            } else {
                val pointAnimator = ValueAnimator()
                // Animates the shown count from the cached value to the snapshot's value, or to 25
                // when the key is absent. For example, cached 20 and stored 35 count up from 20 to
                // 35 over 600 ms. The cast expects the database to deliver whole numbers as Long.
                pointAnimator.setObjectValues(
                    UserSession.points.toInt(),
                    ((userData["point"] ?: 25L) as Long).toInt()
                )
                pointAnimator.setDuration(600)
                pointAnimator.addUpdateListener { animation ->
                    view?.uiCoinTextView?.text = "" + animation.animatedValue
                }
                pointAnimator.start()

                // The cache is updated only after the animator has captured the old value as its
                // start.
                UserSession.points = (userData["point"] ?: 25L) as Long

                diamondAnimator.setObjectValues(
                    UserSession.diamond.toInt(),
                    ((userData["diamond"] ?: 0L) as Long).toInt()
                )
                diamondAnimator.setDuration(600)
                diamondAnimator.addUpdateListener { animation ->
                    view?.uiDiamondTextView?.text = "" + animation.animatedValue
                }
                // When the fragment is not resumed, the prepared animation is left for onResume to
                // start.
                if (screenResumed) {
                    diamondAnimator.start()
                } else {
                    pendingAnimate = true
                }
                UserSession.diamond = (userData["diamond"] ?: 0L) as Long
            }
            // 更新Analytics中的user property
            FirebaseAnalytics.getInstance(ctx!!).setUserProperty("point",
                UserSession.points.toString())
            // Both properties are written on every snapshot, including the null branch, so
            // analytics also sees the reset values 20 and 0.
            FirebaseAnalytics.getInstance(ctx!!).setUserProperty("diamond",
                UserSession.diamond.toString())
        }

        // Errors are ignored, so the counters keep their last values.
        override fun onCancelled(databaseError: DatabaseError) {}
    }


    // Set true at the end of onResume and false in onPause; it decides whether a diamond update
    // animates now or later.
    var screenResumed: Boolean = false
    // Set by settingsListener when a diamond update arrives while paused; cleared once onResume
    // starts the animation.
    var pendingAnimate: Boolean = false

    // Null until onViewCreated builds it; refreshSettingItems returns early while it is null.
    var settingsAdapter: ArrayAdapter<SettingItem>? = null

    // Works only when the icon's background is an AnimationDrawable, which depends on the
    // diamond_level1 resource set in onViewCreated.
    fun startDiamondIconAnimation() {
        (view?.uiDiamondTopIcon?.background as? AnimationDrawable)?.start()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_about, container, false)
        rootView = view
        return view
    }

    /** The view's receiver of server time and subscription changes, unregistered with it. */
    private var receiver: BroadcastReceiver? = null

    // Mirrors the guarded add in onViewCreated: any exception is swallowed so that teardown still
    // unregisters the receiver and calls super.
    override fun onDestroyView() {
        try {
            DatabaseRefs.getUserPoint().removeEventListener(settingsListener)
        } catch (e: Exception) {
        }
        receiver?.let { LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it) }
        super.onDestroyView()
    }

    // From here on, diamond updates are deferred through pendingAnimate.
    override fun onPause() {
        screenResumed = false
        super.onPause()
    }

    // Starts any deferred diamond animation before marking the screen as resumed.
    override fun onResume() {
        super.onResume()
        if (pendingAnimate) {
            diamondAnimator.start()
            pendingAnimate = false
        }
        // 标记为可见，方便延迟动画
        screenResumed = true
    }

    // Clears the rows first, so repeated calls rebuild the list rather than append duplicates. The
    // order is fixed. The subscription row's label depends on UserSession.isVip(). Region "us"
    // leaves out the search and FAQ rows, giving 8 rows instead of 10.
    fun refreshSettingItems() {
        val items = settingsAdapter?:return
        items.clear()
        settingsAdapter?.add(SettingItem(R.drawable.ic_profile,ctx!!.getString(R.string.about_setting_profile)))
        val vipTxt = if(UserSession.isVip())ctx!!.getString(R.string.setting_subscription_status)
                    else ctx!!.getString(R.string.setting_subscribe1)
        settingsAdapter?.add(SettingItem(R.drawable.ic_setting_paypower, vipTxt))

        settingsAdapter?.add(SettingItem(R.drawable.ic_setting_consumption, ctx!!.getString(R.string.about_setting_history)))

        settingsAdapter?.add(SettingItem(R.drawable.ic_setting_rate, rateText))

        settingsAdapter?.add(SettingItem(R.drawable.ic_setting_recommend, ctx!!.getString(R.string.about_setting_idea)))
        if(MyApplication.region != "us")settingsAdapter?.add(SettingItem(R.drawable.ic_setting_cheersfantasy, ctx!!.getString(R.string.about_setting_search)))
        settingsAdapter?.add(SettingItem(R.drawable.setting_notification,ctx!!.getString(R.string.about_setting_setting)))
        settingsAdapter?.add(SettingItem(R.drawable.setting_protection,ctx!!.getString(R.string.about_setting_facebook)))
        if(MyApplication.region != "us")settingsAdapter?.add(SettingItem(R.drawable.setting_about_us,ctx!!.getString(R.string.about_setting_faq)))
        settingsAdapter?.add(SettingItem(R.drawable.setting_terms_of_use,ctx!!.getString(R.string.about_setting_match)))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Reuses convertView when given and fills the text and icon views of setting_item from the
        // SettingItem at that position.
        settingsAdapter = object : ArrayAdapter<SettingItem>(ctx, R.layout.setting_item) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                var view = convertView
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.setting_item, parent, false)
                }
                view!!.text.text = getItem(position).text
                view.icon.setImageDrawable(ctx?.resources?.getDrawable(getItem(position).iconRes))
                return view
            }
        }

        // In every region except "tw", the coin and diamond row is hidden and uiBeers is shown. A
        // long press on uiBeers copies the current user's uid to the clipboard. Returning false
        // leaves the long press unconsumed.
        if(MyApplication.region != "tw")
        {
            this.view?.uiCoinDiamondLl?.visibility = View.GONE
            this.view?.uiBeers?.visibility = View.VISIBLE
            this.view?.uiBeers?.setOnLongClickListener {
                try {
                    (ctx?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                        ClipData.newPlainText(
                            ctx!!.getString(R.string.app_name),
                            UserSession.getCurrentUser()?.uid
                        )
                    )
                    ctx?.showToast(ctx!!.getString(R.string.toast_copied))
                } catch (e: Exception) {
                }
                false
            }
        }

        // 总发送消息数大于20，就换成另一套推荐文字
        rateText = if (defaultPreferences(ctx!!).getLong("sendMsgsNum", 0)>20)
            // The remote config key is chosen by the stored sendMsgsNum count; for example, 21 or
            // more messages selects the second key.
            FirebaseRemoteConfig.getInstance().getString("ABOUT_SETTING_RATE_UNSAFE")
        else
            FirebaseRemoteConfig.getInstance().getString("ABOUT_SETTING_RATE")

        // Must run after rateText is set, because the rating row reads it.
        refreshSettingItems()

        this.view?.uiSettingListView?.adapter = settingsAdapter
        // Rows are matched by label, and when checks its branches in order, so a label that equals
        // two cases takes the first.
        this.view?.uiSettingListView?.setOnItemClickListener { _, _, position, _ ->
            if (position < 0) return@setOnItemClickListener
            val settingItem = settingsAdapter?.getItem(position)?.text
            when (settingItem) {
                // Clears the profile notify flag, and the redraw lets rows reflect it.
                ctx!!.getString(R.string.about_setting_profile) -> {
                    defaultPreferences(ctx!!).edit().putBoolean("needShowProfileNotify", false).apply()
                    startActivity(Intent(ctx, ProfileActivity::class.java))
                    settingsAdapter?.notifyDataSetChanged()
                }

                // Both subscription labels, VIP or not, open the shop screen.
                ctx!!.getString(R.string.setting_subscribe1),
                ctx!!.getString(R.string.setting_subscription_status) -> {
                    startActivity(Intent(ctx, IabActivity::class.java).putExtra("activityType", "Shop"))
                }

                ctx!!.getString(R.string.about_setting_history) -> {
                    startActivity(Intent(ctx, HistoryActivity::class.java))
                }

                // Casts ctx to Activity, which throws if the context is not an Activity. The
                // switches start from the "protectTouch" preference (default true) and the cached
                // profile; each change is written back at once.
                ctx!!.getString(R.string.about_setting_setting) -> {
                    if (!(ctx as Activity).isFinishing()) {
                        val privacyDialog = Dialog(ctx)
                        privacyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        privacyDialog.setContentView(R.layout.privacy_dialog)
                        privacyDialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        privacyDialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        privacyDialog.setCancelable(true)
                        val onlineSwitch = privacyDialog.findViewById<Switch>(R.id.show_last_online_time)
                        val protectTouchSwitch = privacyDialog.findViewById<Switch>(R.id.protect_touch_switch)
                        val version = privacyDialog.findViewById<TextView>(R.id.version_text)
                        protectTouchSwitch.isChecked = defaultPreferences(ctx!!).getBoolean("protectTouch", true)
                        onlineSwitch.isChecked = UserSession.profile!!.showLastOnlineTime
                        UserSession.vipLevel = 0

                        version.setOnClickListener {
                            //测试
                            UserSession.vipLevel = UserSession.vipLevel + 1
                            if(UserSession.vipLevel >= 13)version.text="訂閱測試"
                        }

                        protectTouchSwitch.setOnCheckedChangeListener { _, isChecked ->
                            defaultPreferences(ctx!!).edit().putBoolean("protectTouch", isChecked).apply()
                        }
                        // Writes the choice to the public profile and the cache. Turning it on
                        // also stores ServerValue.TIMESTAMP, which the database server replaces
                        // with its own time.
                        onlineSwitch.setOnCheckedChangeListener { _, isChecked ->
                            DatabaseRefs.getUserPublicProfile().child("showLastOnlineTime").setValue(isChecked)
                            UserSession.profile!!.showLastOnlineTime = isChecked
                            if (isChecked) {
                                DatabaseRefs.getUserPublicProfile().child("lastOnlineTime").setValue(ServerValue.TIMESTAMP)
                            }
                        }
                        privacyDialog.findViewById<View>(R.id.ok_ll).setOnClickListener {
                            privacyDialog.dismiss()
                        }
                        privacyDialog.show()
                    }
                }

                // Shown through the activity's platform fragment manager, not the support one.
                ctx!!.getString(R.string.about_setting_faq) -> {
                    val fragment = AboutDialogFragment.newInstance()
                    fragment.setCancelable(true)
                    fragment.show(activity?.fragmentManager, "dialog")
                }

                // getPackageInfo throws when the app package is absent, which falls through to the
                // web page URL. Because any Exception is caught, a failed start of the first
                // intent also falls back to the web page.
                ctx!!.getString(R.string.about_setting_facebook) -> {
                    try {
                        context?.packageManager?.getPackageInfo("com.facebook.katana", 0)
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(context?.getString(R.string.facebook_page_url))))
                    } catch (e: Exception) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse((context?.getString(R.string.facebook_page_url_web)))))
                    }
                }

                // Opens a fixed web link in whatever app handles it.
                ctx!!.getString(R.string.about_setting_search) -> {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/story.php?story_fbid=100000000000001&substory_index=0&id=100000000000002")))
                }

                ctx!!.getString(R.string.setting_recommend) -> {
                    AnalyticsLogger.logScreen(ctx!!, "setting")
                }

                // Tries the store's market: scheme first. Only ActivityNotFoundException, raised
                // when no app handles that scheme, triggers the https store page.
                rateText, "" -> {
                    val marketUrl = String.format("market://details?id=%s", ctx?.packageName)

                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)))
                    } catch (error: ActivityNotFoundException) {
                        val googlePlayUrl = String.format("https://play.google.com/store/apps/details?id=%s", ctx?.packageName)
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayUrl)))
                    }
                }

                // Same dialog pattern as the privacy dialog. Each switch reads its "MATCH_RING" or
                // "MATCH_VIBRATE" preference (default true) and writes it back on change.
                ctx!!.getString(R.string.about_setting_match) -> {
                    if (!(ctx as Activity).isFinishing()) {
                        val notificationDialog = Dialog(ctx)
                        notificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        notificationDialog.setContentView(R.layout.dialog_notification)
                        notificationDialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        notificationDialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        notificationDialog.setCancelable(true)
                        val mmRingSwitch = notificationDialog.findViewById<Switch>(R.id.mm_ring_switch)
                        val mmVibrateSwitch = notificationDialog.findViewById<Switch>(R.id.mm_vibrate_switch)
                        mmRingSwitch.isChecked = defaultPreferences(ctx!!).getBoolean("MATCH_RING", true)
                        mmVibrateSwitch.isChecked = defaultPreferences(ctx!!).getBoolean("MATCH_VIBRATE", true)
                        mmRingSwitch.setOnCheckedChangeListener { _, isChecked ->
                            defaultPreferences(ctx!!).edit().putBoolean("MATCH_RING", isChecked).apply()
                        }

                        mmVibrateSwitch.setOnCheckedChangeListener { _, isChecked ->
                            defaultPreferences(ctx!!).edit().putBoolean("MATCH_VIBRATE", isChecked).apply()
                        }
                        notificationDialog.findViewById<View>(R.id.ok_ll).setOnClickListener {
                            notificationDialog.dismiss()
                        }
                        notificationDialog.show()
                    }
                }

                // Opens the same page as the row above, with the same app-or-web fallback.
                ctx!!.getString(R.string.about_setting_idea) -> {
                    try {
                        context?.packageManager?.getPackageInfo("com.facebook.katana", 0)
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(context?.getString(R.string.facebook_page_url))))
                    } catch (e: Exception) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse((context?.getString(R.string.facebook_page_url_web)))))
                    }
                }
            }
        }

        // The version label is a fixed string, not read from package info.
        this.view?.uiVersion?.setText("v1.359")

        // If the listener cannot be attached, the app is restarted and the rest of setup is
        // skipped, including receiver registration. This path assumes the activity is a
        // BaseActivity.
        try {
            DatabaseRefs.getUserPoint().addValueEventListener(settingsListener)
        } catch (e: Exception) {
            (activity as BaseActivity).restartApp()
            return
        }

        // Like uiBeers, a long press on the coin copies the user's uid and leaves the press
        // unconsumed.
        this.view?.uiCoin?.setOnLongClickListener {
            try {
                (ctx?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                    ClipData.newPlainText(
                        ctx!!.getString(R.string.app_name),
                        UserSession.getCurrentUser()?.uid
                    )
                )
                ctx?.showToast(ctx!!.getString(R.string.toast_copied))
            } catch (e: Exception) {
            }
            false
        }

        // The diamond block is shown in every region except "us".
        if (MyApplication.region == "us") {
            this.view?.uiDiamondRl?.visibility = View.GONE
        } else {
            this.view?.uiDiamondRl?.visibility = View.VISIBLE
        }

        // Setting the background and clearing the image lets the level drawable show;
        // startDiamondIconAnimation relies on it.
        this.view?.uiDiamondTopIcon?.background = resources.getDrawable((R.drawable.diamond_level1))
        this.view?.uiDiamondTopIcon?.setImageDrawable(null)

        // Tapping the diamond block opens the shop, the same target as the subscription rows.
        this.view?.uiDiamondRl?.setOnClickListener {
            (ctx as Activity).startActivity(Intent(ctx, IabActivity::class.java).putExtra("activityType", "Shop"))
        }
        // Copies the stored "sku" and "token" preferences joined by a space; a missing key
        // contributes an empty string.
        this.view?.uiDiamondRl?.setOnLongClickListener {
            try {
                val clipboard = ctx?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val token = defaultPreferences(ctx!!).getString("token", "")
                val sku = defaultPreferences(ctx!!).getString("sku", "")
                clipboard.setPrimaryClip(ClipData.newPlainText(ctx!!.getString(R.string.app_name), sku + " " + token))
                ctx?.showToast(ctx!!.getString(R.string.toast_copied))
            } catch (e: Exception) {
            }
            false
        }
        // Outside "us", the coin gets the coin3 icon and a tap opens the exchange dialog.
        if (MyApplication.region != "us") {
            this.view?.uiCoin?.setImageDrawable(ctx?.resources?.getDrawable(R.drawable.coin3))

            this.view?.uiCoin?.setOnClickListener {
                showCoinExchangeDialog(ctx!!)
            }
        }


        // The receiver is stored in the receiver field so that onDestroyView can unregister it.
        // Either action rebuilds the rows, which can change the subscription row's label once
        // isVip() changes.
        val intentFilter = IntentFilter()
        intentFilter.addAction(EventNames.serverTimestampUpdated)
        intentFilter.addAction(EventNames.subscriptionDataChanged)
        LocalBroadcastManager.getInstance(ctx!!).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                refreshSettingItems()
                settingsAdapter?.notifyDataSetChanged()
            }
        }.also { receiver = it }, intentFilter)
    }


}
