/*
 * Runs the voice match tab against QueueService, which it both starts and binds so the service
 * outlives the tab's view. A start tap becomes an enqueue once the binder arrives, with
 * pendingStart bridging a tap made before then; the service reports back through QueueCallback.
 * setQueueState turns the queue state plus either of MainActivity's ban flags into button and
 * label visibility. onDestroyView detaches the callback and unbinds.
 */
package app.cheers.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.cheers.QueueService
import app.cheers.R
import app.cheers.data.DiamondEvent
import app.cheers.data.RewardManager
import app.cheers.data.UserSession
import app.cheers.defaultPreferences
import kotlin.math.abs

/**
 * The voice match tab: it binds QueueService, enqueues with the chosen gender and the stored age
 * range, and shows the queue's state and waiting number until the match or a cancel.
 */
class MatchFragment : Fragment(), ServiceConnection, QueueService.QueueCallback {
    /**
     * Set only in onServiceConnected and cleared on disconnect; while it is null, dequeue taps do
     * nothing.
     */
    var queueService: QueueService? = null
        private set
    /**
     * Kept across view recreation so onViewCreated can redraw the last known state.
     */
    var queueState = QueueService.QueueState.NOT_IN_QUEUE
        private set
    /**
     * Records a start tap made before binding finished; onServiceConnected replays it once.
     */
    private var pendingStart = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_match, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.uiStartFindNormal).setOnClickListener { startMatching() }
        view.findViewById<Button>(R.id.uiQueue).setOnClickListener { queueService?.dequeue() }
        val intent = Intent(requireContext(), QueueService::class.java)
        requireContext().startService(intent)
        requireContext().bindService(intent, this, Context.BIND_AUTO_CREATE)
        setQueueState(queueState)
    }

    override fun onDestroyView() {
        // The callback is cleared first so the service stops calling into a fragment whose views
        // are gone.
        queueService?.callback = null
        requireContext().unbindService(this)
        super.onDestroyView()
    }

    /** Enqueues for a voice match once the service is bound. */
    fun startMatching(refresh: Boolean = false) {
        if (isBanned()) return
        val service = queueService ?: run { pendingStart = true; return }
        // Female gives male=false and female=true, Male gives the reverse, and no selection or no
        // view gives both true.
        val gender = view?.findViewById<RadioGroup>(R.id.uiVoiceGenderRadioGroup)?.checkedRadioButtonId
        val preferences = requireContext().defaultPreferences(requireContext())
        // The age range comes from preferences, defaulting to config_minimum_age and 60; distance
        // is passed as null.
        service.enqueue(
            male = gender != R.id.uiVoiceGenderFemale,
            female = gender != R.id.uiVoiceGenderMale,
            enqueueMinAge = preferences.getInt("enqueueMinAge", resources.getInteger(R.integer.config_minimum_age)),
            enqueueMaxAge = preferences.getInt("enqueueMaxAge", 60),
            enqueueDistance = null,
            callType = QueueService.CallType.VOICE
        )
    }

    fun setQueueState(state: QueueService.QueueState) {
        queueState = state
        // The state is stored even without a view, so a later onViewCreated shows it.
        val view = view ?: return
        val banned = isBanned()
        // Example: IN_QUEUE while not banned disables start and shows an enabled Cancel plus the
        // waiting number; any state while banned disables start and shows both views, leaving
        // their text to the ban listeners.
        view.findViewById<Button>(R.id.uiStartFindNormal).isEnabled = state == QueueService.QueueState.NOT_IN_QUEUE && !banned
        val queued = if (state == QueueService.QueueState.IN_QUEUE || banned) View.VISIBLE else View.GONE
        val queueButton = view.findViewById<Button>(R.id.uiQueue)
        queueButton.visibility = queued
        view.findViewById<TextView>(R.id.uiWaitingNumber).visibility = queued
        // The ban listeners relabel and disable uiQueue while banned; they end a ban with NOT_IN_QUEUE.
        if (!banned) queueButton.apply { setText(R.string.cancel); isEnabled = true }
    }

    /** Either ban listener's ban, as MainActivity keeps them. */
    private fun isBanned() = (activity as? MainActivity)?.run { isUserBanned() || isDeviceBanned() } == true

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // A binder that is not a LocalBinder is ignored, and queueService stays null.
        val service = (binder as? QueueService.LocalBinder)?.service ?: return
        service.callback = this
        queueService = service
        if (pendingStart) {
            // Cleared before the replay, which now finds the service and enqueues unless banned.
            pendingStart = false
            startMatching()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        queueService = null
    }

    override fun onStateChanged(queueState: QueueService.QueueState) = setQueueState(queueState)

    override fun onWaitingUpdated(waitingNumber: Long, waitingMinutes: Int) {
        // 0 until the server gives a number, as the queue's notification shows it.
        view?.findViewById<TextView>(R.id.uiWaitingNumber)?.text =
            if (waitingNumber == 0L) getString(R.string.enqueue_waiting_loading) else getString(R.string.enqueue_waiting, waitingNumber, waitingMinutes)
    }

    override fun onVipTicketChanged(hasVipTicket: Boolean) {
        view?.findViewById<View>(R.id.uiVIPMatch)?.visibility = if (hasVipTicket) View.VISIBLE else View.GONE
    }

    /** The service opens the ready-to-call dialog itself. */
    override fun startCall(
        type: String, voiceService: String, recordId: String,
        role: String, remoteUserId: String, chatroomId: String,
        VIPMatch: Boolean, VIPMatchForFirstTime: Boolean,
        nickname: String?, gender: String?, age: Int, location: String?
    ) = false

    /**
     * abs in isVipMatchAvailable makes the check the same whether the VIP match's points are
     * stored negative or positive: -20 or 20 both need at least 20 diamonds.
     */
    companion object ProfileFragmentFactory {
        const val rewardedVideoAdUnitId = "YOUR_MOPUB_REWARDED_VIDEO_AD_UNIT_ID"

        operator fun invoke() = MatchFragment()

        /** A VIP match needs the diamonds that it charges. */
        fun isVipMatchAvailable() = UserSession.diamond >= abs(RewardManager.getDiamondEventPoints(DiamondEvent.VIP_MATCH))
    }
}
