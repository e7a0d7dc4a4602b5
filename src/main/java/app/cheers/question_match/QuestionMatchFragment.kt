/*
 * Drives a question-matching screen by feeding Firebase Realtime Database data into one
 * QuestionMatchAdapter, which holds every list and counter the listeners fill. onViewCreated sets
 * up the RecyclerView, registers a local broadcast receiver, reads the last swipe times once and
 * subscribes limitsListener to the match info. When that info reports a new onGoingTime, the
 * adapter is reset, that round's questions are loaded once, and only then is answersListener
 * attached to the round's participate status. Once the answers are complete, that listener asks
 * the adapter to load participants. startListening separately attaches child listeners on the
 * interest lists, and onDestroyView detaches every listener and the receiver.
 */
package app.cheers.question_match

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.cheers.EventNames
import app.cheers.MyApplication
import app.cheers.R
import app.cheers.WrapContentLinearLayoutManager
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.model.QuestionModel
import app.cheers.model.QuestionInterestedByModel
import app.cheers.model.QuestionInterestModel
import app.cheers.utils.SlideItemAnimator
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.LinkedHashMap

/**
 * Keeps little state of its own, only the listening flag and the receiver; every callback below
 * reads and writes the adapter's fields and then asks it to redraw.
 */
class QuestionMatchFragment : Fragment() {

    companion object {
        fun newInstance() = QuestionMatchFragment()
    }


    /**
     * Read once on first access and then cached; the adapter and receiver code unwrap it with !!,
     * so the fragment must be attached when either is first used.
     */
    val hostActivity: FragmentActivity? by lazy { activity }


    /**
     * Built on first access, which happens in onViewCreated when it is set on the RecyclerView;
     * the RecyclerView argument is looked up from the view at that moment, and the instance is
     * kept for the fragment's lifetime.
     */
    val adapter: QuestionMatchAdapter by lazy {
        QuestionMatchAdapter(hostActivity!!, object : QuestionMatchAdapter.LoadingCallback {
            // Looks the progress bar up on each call, so nothing happens when the view is gone.
            override fun onLoadingChanged(show: Boolean) {
                if (show) {
                    view?.findViewById<ProgressBar>(R.id.uiProgressBar)?.visibility = View.VISIBLE
                } else {
                    view?.findViewById<ProgressBar>(R.id.uiProgressBar)?.visibility = View.GONE
                }
            }
        }, view?.findViewById<RecyclerView>(R.id.uiQuestionMatchRecyclerView))
    }


    /**
     * Set by startListening and not cleared in this class, so repeated calls attach the two child
     * listeners only once per fragment instance.
     */
    private var listening: Boolean = false
    /**
     * Mirrors children of the getInterest reference into adapter.interests, keyed by the child key
     * as uid.
     */
    private val swipeListener = object : ChildEventListener {
        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
            // Scans linearly for entries whose uid equals the child key, and notifies the adapter
            // once for each match.
            for (questionInterestModel in adapter.interests) {
                if (questionInterestModel.uid == snapshot.key) {
                    // A missing or non-integer status becomes 0; Firebase returns whole numbers as
                    // Long, so a stored 2 becomes 2.
                    questionInterestModel.status = (snapshot.child("status")?.value as? Long ?: 0L).toInt()
                    adapter.notifyDataSetChanged()
                    Log.d("notifyDataSetChanged", "bbb")
                }
            }
        }

        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            // Missing fields fall back to defaults: "NULL" uid, "male" gender, age and endTime 0
            // and empty strings.
            val uid = dataSnapshot.key ?: "NULL"
            val endTime = dataSnapshot.child("endTime")?.value as? Long ?: 0L
            val nickname = dataSnapshot.child("profile")?.child("nickname")?.value as? String ?: ""
            val gender = dataSnapshot.child("profile")?.child("gender")?.value as? String ?: "male"
            val location = dataSnapshot.child("profile")?.child("location")?.value as? String ?: ""
            val constellation = dataSnapshot.child("profile")?.child("constellation")?.value as? String ?: ""
            val age = dataSnapshot.child("profile")?.child("age")?.value as? Long ?: 0L
            val status = dataSnapshot.child("status")?.value as? Long ?: 0L

            val questionInterestModel = QuestionInterestModel(uid, endTime, nickname, gender, age.toInt(), location, constellation, status.toInt())

            // Prepending reverses arrival order: children delivered with endTime 100, 200, 300 end
            // up listed as 300, 200, 100.
            adapter.interests.add(0, questionInterestModel)
            adapter.notifyDataSetChanged()
            Log.d("notifyDataSetChanged", "ccc")
        }

        // Cancellation, moves and removals leave adapter.interests unchanged.
        override fun onCancelled(error: DatabaseError) {}
        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
        override fun onChildRemoved(snapshot: DataSnapshot) {}

    }

    /**
     * Mirrors children of the getInterestedBy reference into adapter.interestedBy, adding profile
     * details and the question-and-answer data of both users.
     */
    private val questionListener = object : ChildEventListener {
        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
            for (questionInterestModel in adapter.interestedBy) {
                if (questionInterestModel.uid == snapshot.key) {
                    questionInterestModel.status = (snapshot.child("status")?.value as? Long ?: 0L).toInt()
                    adapter.notifyDataSetChanged()
                    Log.d("notifyDataSetChanged", "ddd")
                }
            }
        }

        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            val uid = dataSnapshot.key ?: "NULL"
            // A missing rate defaults to 4, unlike the other numbers, which default to 0.
            val rate = (dataSnapshot.child("rate")?.value as? Long ?: 4L).toInt()
            val endTime = dataSnapshot.child("endTime")?.value as? Long ?: 0L

            val message = dataSnapshot.child("message")?.value as? String ?: ""
            val nickname = dataSnapshot.child("profile")?.child("nickname")?.value as? String ?: ""
            val gender = dataSnapshot.child("profile")?.child("gender")?.value as? String ?: "male"
            val location = dataSnapshot.child("profile")?.child("location")?.value as? String ?: ""
            val constellation = dataSnapshot.child("profile")?.child("constellation")?.value as? String ?: ""
            val age = (dataSnapshot.child("profile")?.child("age")?.value as? Long ?: 0L).toInt()
            val status = (dataSnapshot.child("status")?.value as? Long ?: 0L).toInt()

            val personality = dataSnapshot.child("profile")?.child("personality")?.value as? String ?: ""
            val looks = dataSnapshot.child("profile")?.child("looks")?.value as? String ?: ""
            val hobbies = dataSnapshot.child("profile")?.child("hobbies")?.value as? String ?: ""
            val dream = dataSnapshot.child("profile")?.child("dream")?.value as? String ?: ""
            val introduction = dataSnapshot.child("profile")?.child("introduction")?.value as? String ?: ""
            val job = dataSnapshot.child("profile")?.child("job")?.value as? String ?: ""
            val relation = dataSnapshot.child("profile")?.child("relation")?.value as? String ?: ""
            val safeMode = dataSnapshot.child("profile")?.child("safeMode")?.value as? Boolean ?: false

            // Every argument but message is passed by position, so this order must stay in step
            // with QuestionInterestedByModel's constructor parameters.
            val questionInterestModel = QuestionInterestedByModel(uid, endTime, rate, status, nickname, gender, age, introduction, location, constellation, relation, job, personality, looks, hobbies, dream, safeMode, message = message)

            // Questions stored under the other user's uid in QA become friendQuestions, in child
            // order, with a missing question read as an empty string.
            dataSnapshot.child("QA")?.child(questionInterestModel.uid)?.children?.forEach {
                questionInterestModel.friendQuestions.add(it?.child("question")?.value as? String ?: "")
            }

            // Questions and answers under the current user's uid are appended in pairs, so
            // personalQuestions and friendAnswers share indices; with no current user both stay
            // empty.
            UserSession.getCurrentUser()?.let { currentUser ->
                dataSnapshot.child("QA")?.child(currentUser.uid)?.children?.forEach {
                    questionInterestModel.personalQuestions.add(it?.child("question")?.value as? String ?: "")
                    questionInterestModel.friendAnswers.add(it?.child("answer")?.value as? String ?: "")
                }
            }


            adapter.interestedBy.add(0, questionInterestModel)
            adapter.notifyDataSetChanged()

            Log.d("notifyDataSetChanged", "eee")

        }

        // Cancellation, moves and removals leave adapter.interestedBy unchanged.
        override fun onCancelled(error: DatabaseError) {}
        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
        override fun onChildRemoved(snapshot: DataSnapshot) {}

    }


    /**
     * Both queries start at MyApplication.currentTime as read at this call, and startAt is
     * inclusive: with a value of 1000, a child with endTime 1000 is delivered and one with 999 is
     * not.
     */
    fun startListening(adapterFlag: Boolean) {
        if (!listening) {
            listening = true

            DatabaseRefs.getInterest().orderByChild("endTime").startAt(MyApplication.currentTime).addChildEventListener(swipeListener)
            DatabaseRefs.getInterestedBy().orderByChild("endTime").startAt(MyApplication.currentTime).addChildEventListener(questionListener)

        }
    }



    /**
     * Reads the swipe-time node once and replaces the adapter's map. Three nested loops over 0..3
     * produce 64 index triples for each gender, 128 entries in all; for example, child male/0_2_3
     * is stored under "male_0_2_3", and a missing or non-numeric value is stored as 0.
     */
    fun loadSwipeTimeInPool() {
        DatabaseRefs.getLastSwipeTime().addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                Log.d("getLastSwipeTimeInPool", error.toString())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {


                val swipeTimeList = LinkedHashMap<String, Long>()
                val male: DataSnapshot = dataSnapshot.child("male")
                val female: DataSnapshot = dataSnapshot.child("female")

                for (i in 0..3) {
                    for (j in 0..3) {
                        for (k in 0..3) {
                            swipeTimeList["male_${i}_${j}_${k}"] = male.child("${i}_${j}_${k}")?.value as? Long ?: 0L
                            swipeTimeList["female_${i}_${j}_${k}"] = female.child("${i}_${j}_${k}")?.value as? Long ?: 0L
                        }
                    }
                }

                adapter.lastCreatedAtMap = swipeTimeList
                Log.d("getLastSwipeTimeInPool", swipeTimeList.toString())
                // Only the first row is rebound after the map is replaced.
                adapter.notifyItemChanged(0)

            }
        })
    }


    // 从服务器获取答案
    val answersListener = object : ValueEventListener {
        // Runs on every change to the participate status of the current round, and rebuilds the
        // adapter's answer state from scratch each time.
        override fun onDataChange(dataSnapshot: DataSnapshot) {

            // Cleared before refilling, so each snapshot replaces the earlier list instead of
            // adding to it.
            adapter.personalQuestions2.clear()
            dataSnapshot.child("personalQuestions")?.children?.let {
                for (data in it) {
                    adapter.personalQuestions2.add(data?.value as? String ?: "")
                }
            }

            // answeredCount is reset together with myAnswers and incremented with each add, so the
            // two stay equal.
            adapter.answeredCount = 0
            adapter.myAnswers.clear()
            if (dataSnapshot.child("answers")?.value != null) {
                dataSnapshot.child("answers")?.children?.let {
                    for (data in it) {
                        // A non-numeric answer is stored as 0 and still counts as answered.
                        val answer = (data?.value as? Long ?: 0L).toInt()
                        adapter.myAnswers.add(answer)
                        adapter.answeredCount++
                    }
                }
            }

            adapter.usedInterestCount = (dataSnapshot.child("interestCount")?.value as? Long ?: 0L).toInt()

            // Participants load only once enough personal questions exist, every question is
            // answered and the pool is still empty. A repeated answers snapshot therefore does not reload a pool that is already
            // filled.
            if (adapter.personalQuestions2.size >= adapter.personalQuestionCount && adapter.pool.isEmpty() && adapter.myAnswers.size >= adapter.questionCount) {
                // Stays male only when the profile gender is exactly "female"; any other value, or
                // a missing profile, searches for female.
                var targetGender = "male"

                // Joins the first questionCount answers with underscores, matching the swipe-time
                // key shape: answers [1, 0, 3] with questionCount 3 give "1_0_3".
                var searchKey = adapter.myAnswers[0].toString()
                for (i in 1 until adapter.questionCount) {
                    searchKey += "_${adapter.myAnswers[i]}"
                }
                // 搜索异性
                if (UserSession.profile?.gender != "female") {
                    targetGender = "female"
                }
                adapter.loadParticipates(targetGender, searchKey)

            }

            // Every snapshot rebinds the first row and scrolls back to the top, whether or not
            // participants were loaded.
            adapter.notifyItemChanged(0)
            view?.findViewById<RecyclerView>(R.id.uiQuestionMatchRecyclerView)?.scrollToPosition(0)
            Log.d("notifyDataSetChanged", "fff")
        }

        // Errors are ignored, and the adapter keeps its last state.
        override fun onCancelled(error: DatabaseError) {

        }
    }


    // 监听每日红娘限制
    private val limitsListener = object : ValueEventListener {
        // Applies the daily limits for the user's gender, falling back to defaults when a value is
        // missing: accept, interest and interestedBy default to 5, 5 and 10 for female, and to 2,
        // 3 and 4 for every other gender.
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            Log.e("ananan", dataSnapshot.value.toString())

            if (UserSession.profile?.gender == "female") {
                adapter.onSelectionChanged((dataSnapshot.child("dailyLimits")?.child("female")?.child("accept")?.value as? Long ?: 5L).toInt())
                adapter.maxInterestCount = (dataSnapshot.child("dailyLimits")?.child("female")?.child("interest")?.value as? Long ?: 5L).toInt()
                adapter.onScrollPositionChanged((dataSnapshot.child("dailyLimits")?.child("female")?.child("interestedBy")?.value as? Long ?: 10L).toInt())
            } else {
                adapter.onSelectionChanged((dataSnapshot.child("dailyLimits")?.child("male")?.child("accept")?.value as? Long ?: 2L).toInt())
                adapter.maxInterestCount = (dataSnapshot.child("dailyLimits")?.child("male")?.child("interest")?.value as? Long ?: 3L).toInt()
                adapter.onScrollPositionChanged((dataSnapshot.child("dailyLimits")?.child("male")?.child("interestedBy")?.value as? Long ?: 4L).toInt())
            }
            adapter.notifyDataSetChanged()
            Log.d("notifyDataSetChanged", "ggg")

            // A missing onGoingTime reads as -1. Example: the adapter holds 3 and the snapshot
            // says 4, so the adapter is reset, the listener is removed from status 3, onGoingTime
            // becomes 4, round 4's questions load, and the listener is attached to status 4; equal
            // values skip all of this.
            if (adapter.onGoingTime != (dataSnapshot.child("onGoingTime")?.value as? Long ?: -1L).toInt()) {

                adapter.reset()
                // Must run before onGoingTime is overwritten, because the reference is built from
                // the old round number, the one the listener was attached to.
                DatabaseRefs.getParticipateStatus(adapter.onGoingTime).removeEventListener(answersListener)
                adapter.onGoingTime = (dataSnapshot.child("onGoingTime")?.value as? Long ?: -1L).toInt()
                DatabaseRefs.getQuestionMatch().child("questions").child(adapter.onGoingTime.toString()).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        adapter.questions.clear()
                        dataSnapshot.children?.forEach {
                            // A missing title or type becomes an empty string, and options and
                            // results keep the database's child order.
                            val question = QuestionModel(title = it?.child("title")?.value as? String ?: "", type = it?.child("type")?.value as? String ?: "")
                            it.child("options")?.children?.forEach { option ->
                                question.options.add(option?.value as? String ?: "")
                            }
                            it.child("results")?.children?.forEach { option ->
                                question.results.add(option?.value as? String ?: "")
                            }
                            adapter.questions.add(question)
                        }
                        // Attached only after the questions are filled, so the first answers
                        // snapshot already sees this round's questions; if this read is cancelled,
                        // the answers listener is not attached for the round.
                        DatabaseRefs.getParticipateStatus(adapter.onGoingTime).addValueEventListener(answersListener)
                    }

                    override fun onCancelled(error: DatabaseError) {

                    }
                })

            }


        }

        override fun onCancelled(error: DatabaseError) {}
    }


    /**
     * Redraws only when the flag actually changes.
     */
    fun setHideAll(hideAll: Boolean) {
        if (hideAll != adapter.hideAll) {
            adapter.hideAll = hideAll
            adapter.notifyDataSetChanged()
        }
    }



    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_question_match, container, false)
    }


    /**
     * Detaches everything attached during the view's life; answersListener is removed from the
     * reference for the current onGoingTime, the last round it was attached to.
     */
    override fun onDestroyView() {
        DatabaseRefs.getQuestionMatchInfo().removeEventListener(limitsListener)
        DatabaseRefs.getParticipateStatus(adapter.onGoingTime).removeEventListener(answersListener)
        DatabaseRefs.getInterestedBy().removeEventListener(questionListener)
        DatabaseRefs.getInterest().removeEventListener(swipeListener)
        // The receiver is null only if registerBroadcastReceiver never ran.
        receiver?.let { LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it) }
        super.onDestroyView()
    }


    /** The view's receiver of subscription changes, unregistered with it. */
    private var receiver: BroadcastReceiver? = null

    /**
     * Both subscription actions lead to the same recomputation, so the receiver does not check
     * which action arrived.
     */
    fun registerBroadcastReceiver() {
        // 获取本地广播管理器实例
        val localBroadcastManager = LocalBroadcastManager.getInstance(hostActivity!!)
        // 创建一个意图过滤器，用于过滤特定类型的广播消息
        val intentFilter = IntentFilter().apply {
            addAction(EventNames.subscriptionDataChanged)
            addAction(EventNames.subscriptionTimeExpired)
        }
        // 注册广播接收器
        localBroadcastManager.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // VIP users get a multiplier of 2 and all other users get 1, followed by a full
                // redraw.
                adapter.interestMultiplier = if (UserSession.isVip()) 2 else 1
                adapter.notifyDataSetChanged()
            }
        }.also { receiver = it }, intentFilter)
    }



    /**
     * Order matters: the receiver is registered first, then setting the adapter creates it, then
     * the one-time swipe-time read runs, and finally limitsListener starts; its first callback
     * sets off the question and answer loading.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        registerBroadcastReceiver()

        Log.d("getLastSwipeTimeInPool", "start")
        view.findViewById<RecyclerView>(R.id.uiQuestionMatchRecyclerView).layoutManager = WrapContentLinearLayoutManager(hostActivity)
        view.findViewById<RecyclerView>(R.id.uiQuestionMatchRecyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.uiQuestionMatchRecyclerView).itemAnimator = SlideItemAnimator()

        // 加载红娘池子时间
        loadSwipeTimeInPool()

        DatabaseRefs.getQuestionMatchInfo().addValueEventListener(limitsListener)
    }


}
