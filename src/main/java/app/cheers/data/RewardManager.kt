/*
 * Runs the app's point and diamond rewards: a dialog that offers a rewarded video, an interstitial
 * or a diamond exchange; MoPub ad setup whose callbacks grant points; and Firebase writes for
 * diamond tasks, purchases and subscriptions. A point award starts at recordPointEvent.
 * PointLoadCallback then reads the stored point, updatePoint pushes a history record and writes
 * the new total, and onPointValueSaved updates UserSession.points. Point amounts come from Remote
 * Config, keyed by PointEvent names. loadAds must run before the offer dialog can enable its ad
 * buttons, and daily view counts are kept in default preferences.
 */
package app.cheers.data

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.cheers.AnalyticsLogger
import app.cheers.MyApplication
import app.cheers.R
import app.cheers.RewardDialogActivity
import app.cheers.defaultPreferences
import app.cheers.showCoinExchangeDialog
import app.cheers.showCancelOkDialog
import app.cheers.ads.NativeAdContainer
import app.cheers.iab.IabActivity
import app.cheers.main.MatchFragment
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mopub.common.MoPub
import com.mopub.common.MoPubReward
import com.mopub.common.SdkConfiguration
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubRewardedVideoListener
import com.mopub.mobileads.MoPubRewardedVideos

object RewardManager {
    /**
     * Shows either a queued dialog or the ad offer dialog. ctx must be an Activity because the
     * final show step casts it. pendingDialogs is checked first, so a queued EVERYDAY entry
     * replaces the offer dialog for this call.
     */
    fun showRewardDialog(ctx: Context, nativeAdContainer: NativeAdContainer?) {
        val dialog = Dialog(ctx)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(true)
        // The emptiness check is required because popPendingDialog calls removeAt(0), which throws
        // on an empty list.
        if (pendingDialogs.isNotEmpty()) {
            // The entry is removed before its event is examined, so for any event other than
            // EVERYDAY the method returns without showing a dialog.
            popPendingDialog().let { (pointEvent, payload) ->
                when (pointEvent) {
                    PointEvent.EVERYDAY -> {
                        dialog.setContentView(R.layout.everyday_reward_dialog)
                        val titleText =
                            dialog.findViewById<TextView>(R.id.title_text)
                        val points = getPointValue(PointEvent.EVERYDAY)
                        titleText.text = ctx.getString(R.string.claim_points, points)
                        dialog.findViewById<TextView>(R.id.confirm_btn)
                            .setOnClickListener {
                                // The payload of an EVERYDAY entry must be an Int; it is saved as
                                // lastTimeOfEverydayPoint, and the cast throws if another type was
                                // queued.
                                defaultPreferences(ctx)
                                    .edit()
                                    .putInt(
                                        "lastTimeOfEverydayPoint",
                                        payload as Int
                                    )
                                    .apply()
                                // Points are recorded only when the user confirms; cancelling this
                                // dialog saves nothing.
                                recordPointEvent(PointEvent.EVERYDAY)
                                println("EVERYDAY FROM MANAGER")
                                dialog.dismiss()

                            }
                    }
                    else -> return
                }
            }
        } else {
            dialog.setContentView(R.layout.claim_points_dialog)
            val cancelBtn = dialog.findViewById<View>(R.id.cancel_btn)
            cancelBtn.setOnClickListener {
                dialog.dismiss()
            }
            val rewardedVideoBtn = dialog.findViewById<TextView>(R.id.rewarded_video_btn)
            val interstitialBtn = dialog.findViewById<TextView>(R.id.interstitial_btn)
            val exchangeBtn = dialog.findViewById<TextView>(R.id.exchange_btn)
            if (MyApplication.region == "us") {
                exchangeBtn.visibility = View.GONE
            }
            val adContainer =
                dialog.findViewById<RelativeLayout>(R.id.ad_container)
            val creativeImage =
                dialog.findViewById<ImageView>(R.id.native_creative_image)
            // Detach the ad view from any previous parent before showing it here
            (nativeAdContainer?.parent as? ViewGroup)?.run {
                removeAllViews()
            }
            nativeAdContainer?.run {
                creativeImage.visibility = View.GONE
                adContainer.addView(this)
            }
            // Counts are kept per day by adding appConfig.days to the key, so days 42 gives
            // rewardedVideoViewCountDay42 and a new day starts again from the default 0. If
            // appConfig is null the suffix is the text null.
            val rewardedVideoViewCount = defaultPreferences(ctx).getInt(
                "rewardedVideoViewCountDay" +
                        DatabaseRefs.appConfig?.days,
                0
            )
            val interstitialViewCount = defaultPreferences(ctx).getInt(
                "interstitialViewCountDay" +
                        (DatabaseRefs.appConfig?.days),
                0
            )
            // The check uses <=, so with rewardedVideoLimit 11 the button works at counts 0
            // through 11. At 11 a click stores 12 and the next opening shows out of stock,
            // allowing 12 views a day.
            if (rewardedVideoViewCount <= rewardedVideoLimit) {
                rewardedVideoBtn.text = ctx.getString(
                    R.string.watch_rewarded_video_text,
                    getPointValue(PointEvent.REWARDED_VIDEO)
                )
                // Even under the limit the button stays disabled until MoPub reports a loaded
                // video for the ad unit. The listener set in loadAds reloads a video after each
                // close.
                if (MoPubRewardedVideos.hasRewardedVideo(MatchFragment.rewardedVideoAdUnitId)) {
                    rewardedVideoBtn.isEnabled = true
                    rewardedVideoBtn.setOnClickListener {
                        onRewardedVideoClicked(ctx, rewardedVideoViewCount, dialog, it)
                    }
                } else {
                    rewardedVideoBtn.isEnabled = false
                }
            } else {
                rewardedVideoBtn.text = ctx.getString(R.string.out_of_stock)
                rewardedVideoBtn.isEnabled = false
            }
            // Same rule as the video: with interstitialLimit 21 the button works at counts 0
            // through 21, which allows 22 views a day.
            if (interstitialViewCount <= interstitialLimit) {
                interstitialBtn.text = ctx.getString(
                    R.string.watch_interstitial_ad_text,
                    getPointValue(PointEvent.INTERSTITIAL_AD)
                )
                // interstitial is null until loadAds runs. The run block yields Unit, so the elvis
                // branch runs only for null and disables the button.
                interstitial?.run {
                    if (isReady) {
                        interstitialBtn.isEnabled = true
                        interstitialBtn.setOnClickListener {
                            onInterstitialClicked(ctx, interstitialViewCount, dialog, it)
                        }
                    } else {
                        interstitialBtn.isEnabled = false
                    }
                }
                    ?: run {
                        interstitialBtn.isEnabled = false
                    }
            } else {
                interstitialBtn.text = ctx.getString(R.string.out_of_stock)
                interstitialBtn.isEnabled = false
            }

            exchangeBtn.setOnClickListener {
                onExchangeClicked(ctx, dialog, it)
            }
            // The dismiss listener is attached only to the offer dialog, so only that dialog calls
            // loadAd on the container when it closes.
            dialog.setOnDismissListener {
                onDialogDismissed(nativeAdContainer, it)
            }
        }
        // Showing a dialog over a finishing activity can fail with a bad window token, so nothing
        // is shown then. The cast throws if ctx is not an Activity.
        if (!(ctx as Activity).isFinishing) {
            dialog.show()
        }
    }

    private fun onDialogDismissed(
        nativeAdContainer: NativeAdContainer?,
        dialogInterface: DialogInterface
    ) {
        nativeAdContainer?.loadAd()
    }

    /**
     * With diamonds, opens the coin exchange dialog; with none, asks whether to open IabActivity
     * with activityType Exchange. Either way the offer dialog is dismissed right away, not after
     * the follow-up dialog closes.
     */
    private fun onExchangeClicked(ctx: Context, dialog: Dialog, it: View) {
        if (UserSession.diamond > 0) {
            showCoinExchangeDialog(ctx)
        } else {
            showCancelOkDialog(ctx, ctx.getString(R.string.exchange_no_diamond), {
                (ctx as Activity).startActivity(
                    Intent(ctx, IabActivity::class.java)
                        .putExtra("activityType", "Exchange")
                )
            })
        }
        dialog.dismiss()
    }

    /**
     * interstitial!! relies on the button being enabled only when interstitial was non-null and
     * ready at dialog setup. The daily count rises on click; the points come later from
     * onInterstitialDismissed in loadAds.
     */
    private fun onInterstitialClicked(
        ctx: Context,
        interstitialViewCount: Int,
        dialog: Dialog,
        it: View
    ) {
        interstitial!!.show()
        AnalyticsLogger.logEvent(ctx, "show interstitial")
        defaultPreferences(ctx)
            .edit()
            .putInt(
                "interstitialViewCountDay" + DatabaseRefs.appConfig?.days,
                interstitialViewCount + 1
            )
            .apply()
        dialog.dismiss()
    }

    /**
     * Only shows the video and raises the daily count, starting from the value read when the
     * dialog opened. Points are granted by onRewardedVideoCompleted in loadAds, so a video closed
     * before completion still counts toward the limit.
     */
    private fun onRewardedVideoClicked(
        ctx: Context,
        rewardedVideoViewCount: Int,
        dialog: Dialog,
        it: View
    ) {
        AnalyticsLogger.logEvent(ctx, "show rewarded video")
        MoPubRewardedVideos.showRewardedVideo(MatchFragment.rewardedVideoAdUnitId)
        defaultPreferences(ctx)
            .edit()
            .putInt(
                "rewardedVideoViewCountDay" +
                        DatabaseRefs.appConfig?.days,
                rewardedVideoViewCount + 1
            )
            .apply()
        dialog.dismiss()
    }

    /**
     * Null until loadAds creates and loads it; showRewardDialog treats null as unavailable.
     */
    var interstitial: MoPubInterstitial? = null

    /**
     * Readies the dialog's offers: MoPub with the rewarded video, and the interstitial. A video
     * played to its end, or an interstitial closed, records its points and shows them.
     */
    fun loadAds(activity: Activity) {
        // MoPub makes its rewarded-video manager here, which takes the listener below
        MoPub.initializeSdk(activity, SdkConfiguration.Builder(MatchFragment.rewardedVideoAdUnitId).build()) {
            // The first video is requested only inside the initialization callback, once the SDK
            // is ready.
            MoPubRewardedVideos.loadRewardedVideo(MatchFragment.rewardedVideoAdUnitId)
        }
        // The listener captures this activity, which onAdWatched later uses to start the reward
        // screen.
        MoPubRewardedVideos.setRewardedVideoListener(object : MoPubRewardedVideoListener {
            override fun onRewardedVideoLoadSuccess(adUnitId: String) {}
            override fun onRewardedVideoLoadFailure(adUnitId: String, errorCode: MoPubErrorCode) {}
            override fun onRewardedVideoStarted(adUnitId: String) {}
            override fun onRewardedVideoPlaybackError(adUnitId: String, errorCode: MoPubErrorCode) {}
            override fun onRewardedVideoClicked(adUnitId: String) {}
            // Reloading after each close keeps a video ready for the next dialog's button check.
            override fun onRewardedVideoClosed(adUnitId: String) = MoPubRewardedVideos.loadRewardedVideo(adUnitId)
            // Completion, not the close, is what grants REWARDED_VIDEO points.
            override fun onRewardedVideoCompleted(adUnitIds: Set<String>, reward: MoPubReward) = onAdWatched(activity, PointEvent.REWARDED_VIDEO)
        })
        interstitial = MoPubInterstitial(activity, "YOUR_MOPUB_REWARD_INTERSTITIAL_AD_UNIT_ID").apply {
            interstitialAdListener = object : MoPubInterstitial.InterstitialAdListener {
                override fun onInterstitialLoaded(interstitial: MoPubInterstitial) {}
                override fun onInterstitialFailed(interstitial: MoPubInterstitial, errorCode: MoPubErrorCode) {}
                override fun onInterstitialShown(interstitial: MoPubInterstitial) {}
                override fun onInterstitialClicked(interstitial: MoPubInterstitial) {}
                // Interstitial points are granted on dismissal; then a fresh interstitial is
                // loaded for the next dialog's isReady check.
                override fun onInterstitialDismissed(interstitial: MoPubInterstitial) {
                    onAdWatched(activity, PointEvent.INTERSTITIAL_AD)
                    interstitial.load()
                }
            }
            // Loads at once so that isReady can be true by the time the offer dialog opens.
            load()
        }
    }

    /**
     * recordPointEvent finishes asynchronously, so the reward screen gets the configured increment
     * from Remote Config, converted to Int, rather than the new total.
     */
    private fun onAdWatched(ctx: Context, pointEvent: PointEvent) {
        recordPointEvent(pointEvent)
        ctx.startActivity(Intent(ctx, RewardDialogActivity::class.java).putExtra("point", getPointValue(pointEvent).toInt()))
    }

    /**
     * A first-in, first-out queue of (event, payload) pairs. popPendingDialog takes from the
     * front, and showRewardDialog handles only EVERYDAY entries.
     */
    private val pendingDialogs: MutableList<Pair<PointEvent, Any>> = mutableListOf()
    /**
     * Compared with <=, so each limit allows one more view than its number.
     */
    private val rewardedVideoLimit = 11
    private val interstitialLimit = 21

    /**
     * Throws IndexOutOfBoundsException when the queue is empty; check pendingDialogs first, as
     * showRewardDialog does.
     */
    fun popPendingDialog() = pendingDialogs.removeAt(0)

    var adLimitA = 20
        private set
    var adLimitB = 30
        private set

    /**
     * Each diamond method pushes a new child with a generated key under the add-diamond tasks
     * node, and uid is null when nobody is signed in. Here isFirstTime picks
     * VIP_MATCH_FOR_FIRST_TIME over VIP_MATCH.
     */
    fun recordVipMatch(recordId: String, isFirstTime: Boolean) {
        DatabaseRefs.getAddDiamondTasks().push().setValue(
            mapOf(
                "uid" to UserSession.getCurrentUser()?.uid,
                "event" to if (isFirstTime) DiamondEvent.VIP_MATCH_FOR_FIRST_TIME.name else
                    DiamondEvent.VIP_MATCH.name,
                "recordId" to recordId
            )
        )
    }

    /**
     * isFirstTime picks VIP_MATCH_FOR_FIRST_TIME_REFUND over VIP_MATCH_REFUND; recordId is passed
     * through unchanged.
     */
    fun recordVipMatchRefund(recordId: String, isFirstTime: Boolean) {
        DatabaseRefs.getAddDiamondTasks().push().setValue(
            mapOf(
                "uid" to UserSession.getCurrentUser()?.uid,
                "event" to if (isFirstTime) DiamondEvent.VIP_MATCH_FOR_FIRST_TIME_REFUND.name else
                    DiamondEvent.VIP_MATCH_REFUND.name,
                "recordId" to recordId
            )
        )
    }

    fun recordUnlockOfflineMatch(
        chatroomId: String,
        unlockUid: String,
        myInterests: String,
        commonInterestsCount: Int,
        distanceText: String
    ) {

        DatabaseRefs.getAddDiamondTasks().push().setValue(
            mapOf(
                "uid" to UserSession.getCurrentUser()?.uid,
                "event" to DiamondEvent.UNLOCK_OFFLINE_MATCH.name,
                "chatroomId" to chatroomId,
                "unlockUid" to unlockUid,
                "myInterests" to myInterests,
                "commonInterestsCount" to commonInterestsCount,
                "distanceText" to distanceText
            )
        )
    }

    fun recordUnlockOfflineMatchRefund(chatroomId: String) {
        DatabaseRefs.getAddDiamondTasks().push().setValue(
            mapOf(
                "uid" to UserSession.getCurrentUser()?.uid,
                "event" to DiamondEvent.UNLOCK_OFFLINE_MATCH_REFUND.name,
                "chatroomId" to chatroomId
            )
        )
    }

    fun recordCoinExchange(diamond: Int) {
        DatabaseRefs.getAddDiamondTasks().push().setValue(
            mapOf(
                "uid" to UserSession.getCurrentUser()?.uid,
                "event" to "COIN_EXCHANGE",
                "diamond" to diamond
            )
        )
    }

    /**
     * All purchase fields, including token and signature, go into one pushed task along with uid.
     * The write's outcome goes to onBuyDiamondComplete and onBuyDiamondFailed.
     */
    fun buyDiamond(
        diamond: Int,
        sku: String,
        orderId: String,
        packageName: String,
        token: String,
        payload: String,
        signature: String,
        purchaseTime: Long,
        purchaseState: Int
    ) {
        println("iap buyDiamond sku $sku")
        println("iap buyDiamond orderId $orderId")
        println("iap buyDiamond payload $payload")
        println("iap buyDiamond signature $signature")
        println("iap buyDiamond purchaseTime $purchaseTime")
        println("iap buyDiamond purchaseState $purchaseState")
        DatabaseRefs.getAddDiamondTasks().push().setValue(
            mapOf(
                "uid" to UserSession.getCurrentUser()?.uid,
                "event" to "BUY_DIAMOND",
                "diamond" to diamond,
                "sku" to sku,
                "orderId" to orderId,
                "packageName" to packageName,
                "token" to token,
                "payload" to payload,
                "signature" to signature,
                "purchaseTime" to purchaseTime,
                "purchaseState" to purchaseState
            )
        ).addOnCompleteListener {
            onBuyDiamondComplete(it)
        }.addOnFailureListener {
            onBuyDiamondFailed(it)
        }
    }

    private fun onBuyDiamondFailed(it: Exception) {

    }

    private fun onBuyDiamondComplete(it: Task<Void>) {

    }

    /**
     * Merges the purchase into the client subscription node with updateChildren, so children not
     * named here are kept. isDeveloper is always written as true.
     */
    fun subscribe(
        sku: String,
        orderId: String,
        packageName: String,
        token: String,
        payload: String,
        signature: String,
        purchaseTime: Long
    ) {
        println("iap doSubscribing sku $sku")
        println("iap doSubscribing orderId $orderId")
        println("iap doSubscribing packageName $packageName")
        println("iap doSubscribing payload $payload")
        println("iap doSubscribing signature $signature")
        println("iap doSubscribing purchaseTime $purchaseTime")
        val subscribedData = mapOf(
            "sku" to sku,
            "orderId" to orderId,
            "packageName" to packageName,
            "token" to token,
            "payload" to payload,
            "signature" to signature,
            "purchaseTime" to purchaseTime,
            "isDeveloper" to true
        )
        DatabaseRefs.getClientSubscription().updateChildren(subscribedData)
            .addOnCompleteListener {
                // A complete listener runs on both success and failure, so updateTime is written
                // in both cases once the merge finishes.
                onUpdateTimeSaved(purchaseTime, it)
            }.addOnFailureListener {
                onSubscribeFailed(it)
            }

    }

    private fun onSubscribeFailed(it: Exception) {

    }

    /**
     * Writes purchaseTime to updateTime under the subscription node, which is separate from the
     * client subscription node.
     */
    private fun onUpdateTimeSaved(purchaseTime: Long, it: Task<Void>) {
        DatabaseRefs.getSubscription().child("updateTime")
            .setValue(purchaseTime)
    }

    /**
     * Reads the stored point once from the server and adds to that, not to UserSession.points; the
     * cached value is only printed.
     */
    fun recordPointEvent(
        pointEvent: PointEvent
    ) {
        val message = "showPoint ${UserSession.points}"
        println(message)
        DatabaseRefs.getUserPoint().child("point")
            .addListenerForSingleValueEvent(
                PointLoadCallback(pointEvent)
            )
    }

    /**
     * A single-use listener that carries the event from recordPointEvent to updatePoint once the
     * stored point has been read.
     */
    class PointLoadCallback(
        private val pointEvent: PointEvent
    ) : ValueEventListener {
        override fun onCancelled(p0: DatabaseError) {

        }

        /**
         * Firebase returns whole numbers as Long, so any other value, including a missing node,
         * resets the cache to 10 before the increment is added.
         */
        override fun onDataChange(bean: DataSnapshot) {
            when (val l = bean.value) {
                is Long -> {
                    Log.w("loadPoint", " $l")
                    UserSession.points = l
                }
                else -> {
                    // No stored value yet: start from 10 points
                    UserSession.points = 10L
                }
            }
            Log.w("loadPoint", "FromUpdatePoint")
            val d = UserSession.points
            println(d)
            // updatePoint must run after UserSession.points is set here, because it reads the
            // cache as its base.
            updatePoint(pointEvent)
        }

    }

    /**
     * Example: a cache of 10 and a Remote Config value of 5 give a record with before 10,
     * increment 5 and after 15, and point is set to 15. A key missing from Remote Config yields 0,
     * so the record is still written with no change.
     */
    fun updatePoint(pointEvent: PointEvent) {
        Log.w("updatePoint", "before: ${UserSession.points}")
        val increment = getPointValue(pointEvent)
        val pointBefore = UserSession.points
        val pointAfter = UserSession.points + increment
        // push() without a write only generates a key locally, so this logs a path that never
        // receives data.
        Log.d(
            "setPointRecordCallBack",
            DatabaseRefs.getUserPoint()
                .child("record")
                .push()
                .toString()
        )
        // The record and the new total are two independent writes, not a transaction. The server
        // fills in time, and accepted is always true.
        DatabaseRefs.getUserPoint()
            .child("record")
            .push()
            .setValue(
                mapOf(
                    "accepted" to true,
                    "event" to pointEvent.toString(),
                    "increment" to increment,
                    "pointAfterRequest" to pointAfter,
                    "pointBeforeRequest" to pointBefore,
                    "time" to ServerValue.TIMESTAMP
                )
            )
            .addOnCompleteListener(::onPointRecordSaved)
            .addOnFailureListener(::onPointRecordFailed)
        Log.d("updatePoint", "setValue")
        // UserSession.points changes only after this write succeeds; on failure the cache keeps
        // the value loaded by PointLoadCallback.
        DatabaseRefs.getUserPoint()
            .child("point")
            .setValue(pointAfter)
            .addOnCompleteListener {
                onPointValueSaved(pointAfter, it)
            }
    }

    private fun onPointValueSaved(pointAfter: Long, it: Task<Void>) {
        Log.d("setPointValueCallBack", "$it")
        if (it.isSuccessful) {
            UserSession.points = pointAfter
            Log.d("updatePoint", "after: ${UserSession.points}")
        }
    }

    private fun onPointRecordFailed(it: Exception) {
        Log.d("setPointRecordCallBack", it.localizedMessage)
        Log.d("setPointRecordCallBack", it.toString())
        Log.d("setPointRecordCallBack", it.message)
    }

    private fun onPointRecordSaved(it: Task<Void>) {
        Log.d("setPointRecordCallBack", "${it.isSuccessful}")
    }

    /**
     * Like getPointValue, this is keyed by the enum name in Remote Config, and a missing key
     * yields 0.
     */
    fun getDiamondEventPoints(diamondEvent: DiamondEvent): Long {
        return FirebaseRemoteConfig.getInstance().getLong(diamondEvent.name)
    }

    /** Diamonds a VIP subscription grants per diamondTimes, for store and Apple subscriptions. */
    fun getVipBonus(): Long = FirebaseRemoteConfig.getInstance().getLong("VIP_BONUS")

    fun getAppleVipBonus(): Long = FirebaseRemoteConfig.getInstance().getLong("APPLE_VIP_BONUS")

    /**
     * The point amounts used by the dialogs, the reward screen and updatePoint all come from here,
     * keyed by the enum name.
     */
    fun getPointValue(pointEvent: PointEvent): Long {
        return FirebaseRemoteConfig.getInstance().getLong(pointEvent.name)
    }
}
