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
import app.cheers.model.UserProfile
import app.cheers.model.QuestionInterestModel
import app.cheers.utils.SlideItemAnimator
import com.google.firebase.database.a
import com.google.firebase.database.b_2
import com.google.firebase.database.c_2
import com.google.firebase.database.r
import java.util.LinkedHashMap

class QuestionMatchFragment : Fragment() {

    companion object {
        fun newInstance() = QuestionMatchFragment()
    }


    /**
     * The value is cached on first read and never re-read afterwards.
     */
    val hostActivity: FragmentActivity? by lazy { lifecycleActivity }


    /**
     * The RecyclerView is looked up when the adapter is first read. The first read happens in
     * onViewCreated, after inflation, so the lookup finds the list. Reading the adapter before the
     * view exists would pass null.
     */
    val adapter: QuestionMatchAdapter by lazy {
        QuestionMatchAdapter(hostActivity!!, object : QuestionMatchAdapter.LoadingCallback {
            override fun onLoadingChanged(show: Boolean) {
                if (show) {
                    view?.findViewById<ProgressBar>(R.id.uiProgressBar)?.visibility = View.VISIBLE
                } else {
                    view?.findViewById<ProgressBar>(R.id.uiProgressBar)?.visibility = View.GONE
                }
            }
        }, view?.findViewById<RecyclerView>(R.id.uiQuestionMatchRecyclerView))
    }


    private var listening: Boolean = false
    private val swipeListener = object : a {
        // Updates the status of every entry whose uid matches the snapshot key, and redraws once
        // per match. A missing status becomes 0.
        override fun b(snapshot: b_2, previousChildName: String?) {
            for (questionInterestModel in adapter.interests) {
                if (questionInterestModel.uid == snapshot.e()) {
                    questionInterestModel.status = (snapshot.b("status")?.g() as? Long ?: 0L).toInt()
                    adapter.notifyDataSetChanged()
                    Log.d("notifyDataSetChanged", "bbb")
                }
            }
        }

        override fun c(dataSnapshot: b_2, previousChildName: String?) {
            val uid = dataSnapshot.e() ?: "NULL"
            val endTime = dataSnapshot.b("endTime")?.g() as? Long ?: 0L
            val nickname = dataSnapshot.b("profile")?.b("nickname")?.g() as? String ?: ""
            val gender = dataSnapshot.b("profile")?.b("gender")?.g() as? String ?: "male"
            val location = dataSnapshot.b("profile")?.b("location")?.g() as? String ?: ""
            val constellation = dataSnapshot.b("profile")?.b("constellation")?.g() as? String ?: ""
            val age = dataSnapshot.b("profile")?.b("age")?.g() as? Long ?: 0L
            val status = dataSnapshot.b("status")?.g() as? Long ?: 0L

            val questionInterestModel = QuestionInterestModel(uid, endTime, nickname, gender, age.toInt(), location, constellation, status.toInt())

            // New entries are inserted at index 0, so the newest appears at the top.
            adapter.interests.add(0, questionInterestModel)
            adapter.notifyDataSetChanged()
            Log.d("notifyDataSetChanged", "ccc")
        }

        override fun a(error: c_2) {}
        override fun d(snapshot: b_2, previousChildName: String?) {}
        override fun e(snapshot: b_2) {}

    }

    private val questionListener = object : a {
        override fun b(snapshot: b_2, previousChildName: String?) {
            for (questionInterestModel in adapter.interestedBy) {
                if (questionInterestModel.uid == snapshot.e()) {
                    questionInterestModel.status = (snapshot.b("status")?.g() as? Long ?: 0L).toInt()
                    adapter.notifyDataSetChanged()
                    Log.d("notifyDataSetChanged", "ddd")
                }
            }
        }

        override fun c(dataSnapshot: b_2, previousChildName: String?) {
            // A snapshot without a key is stored with uid "NULL".
            val uid = dataSnapshot.e() ?: "NULL"
            // A missing rate falls back to 4.
            val rate = (dataSnapshot.b("rate")?.g() as? Long ?: 4L).toInt()
            val endTime = dataSnapshot.b("endTime")?.g() as? Long ?: 0L

            val message = dataSnapshot.b("message")?.g() as? String ?: ""
            val nickname = dataSnapshot.b("profile")?.b("nickname")?.g() as? String ?: ""
            val gender = dataSnapshot.b("profile")?.b("gender")?.g() as? String ?: "male"
            val location = dataSnapshot.b("profile")?.b("location")?.g() as? String ?: ""
            val constellation = dataSnapshot.b("profile")?.b("constellation")?.g() as? String ?: ""
            val age = (dataSnapshot.b("profile")?.b("age")?.g() as? Long ?: 0L).toInt()
            val status = (dataSnapshot.b("status")?.g() as? Long ?: 0L).toInt()

            val personality = dataSnapshot.b("profile")?.b("personality")?.g() as? String ?: ""
            val looks = dataSnapshot.b("profile")?.b("looks")?.g() as? String ?: ""
            val hobbies = dataSnapshot.b("profile")?.b("hobbies")?.g() as? String ?: ""
            val dream = dataSnapshot.b("profile")?.b("dream")?.g() as? String ?: ""
            val introduction = dataSnapshot.b("profile")?.b("introduction")?.g() as? String ?: ""
            val job = dataSnapshot.b("profile")?.b("job")?.g() as? String ?: ""
            val relation = dataSnapshot.b("profile")?.b("relation")?.g() as? String ?: ""
            val safeMode = dataSnapshot.b("profile")?.b("safeMode")?.g() as? Boolean ?: false

            val questionInterestModel = UserProfile(uid, endTime, rate, status, nickname, gender, age, introduction, location, constellation, relation, job, personality, looks, hobbies, dream, safeMode, message = message)

            // Questions stored under the other user's uid become friendQuestions.
            dataSnapshot.b("QA")?.b(questionInterestModel.uid)?.d()?.forEach {
                questionInterestModel.friendQuestions.add(it?.b("question")?.g() as? String ?: "")
            }

            // Under the current user's key, each entry adds one question and one answer.
            // personalQuestions and friendAnswers therefore stay index-aligned. Both stay empty
            // when no user is signed in.
            UserSession.currentUser?.let { currentUser ->
                dataSnapshot.b("QA")?.b(currentUser.S())?.d()?.forEach {
                    questionInterestModel.personalQuestions.add(it?.b("question")?.g() as? String ?: "")
                    questionInterestModel.friendAnswers.add(it?.b("answer")?.g() as? String ?: "")
                }
            }


            // New entries go to the front, so the newest appears first. The whole list is then
            // redrawn.
            adapter.interestedBy.add(0, questionInterestModel)
            adapter.notifyDataSetChanged()

            Log.d("notifyDataSetChanged", "eee")

        }

        override fun a(error: c_2) {}
        override fun d(snapshot: b_2, previousChildName: String?) {}
        override fun e(snapshot: b_2) {}

    }


    fun startListening(adapterFlag: Boolean) {
        // The flag guards against attaching both listeners a second time on repeated calls.
        if (!listening) {
            listening = true

            DatabaseRefs.getInterestsRef().l("endTime").p(MyApplication.getCurrentTime()).a(swipeListener)
            DatabaseRefs.getInterestedByRef().l("endTime").p(MyApplication.getCurrentTime()).a(questionListener)

        }
    }



    fun loadSwipeTimeInPool() {
        DatabaseRefs.getLastSwipeTimeRef().c(object : r {
            override fun a(error: c_2) {
                Log.d("getLastSwipeTimeInPool", error.toString())
            }

            override fun b(dataSnapshot: b_2) {


                val swipeTimeList = LinkedHashMap<String, Long>()
                val male: b_2 = dataSnapshot.b("male")
                val female: b_2 = dataSnapshot.b("female")

                // Three nested ranges of 0..3 give 4 × 4 × 4 = 64 keys per gender, 128 in total,
                // such as "male_0_2_3". A missing entry is stored as 0.
                for (i in 0..3) {
                    for (j in 0..3) {
                        for (k in 0..3) {
                            swipeTimeList["male_${i}_${j}_${k}"] = male.b("${i}_${j}_${k}")?.g() as? Long ?: 0L
                            swipeTimeList["female_${i}_${j}_${k}"] = female.b("${i}_${j}_${k}")?.g() as? Long ?: 0L
                        }
                    }
                }

                // The map is replaced as a whole, and only row 0 is redrawn.
                adapter.lastCreatedAtMap = swipeTimeList
                Log.d("getLastSwipeTimeInPool", swipeTimeList.toString())
                adapter.notifyItemChanged(0)

            }
        })
    }


    // 从服务器获取答案
    val answersListener = object : r {
        override fun b(dataSnapshot: b_2) {

            // The lists and counters are cleared before refilling, so each snapshot replaces the
            // previous state rather than adding to it.
            adapter.personalQuestions2.clear()
            dataSnapshot.b("personalQuestions")?.d()?.let {
                for (data in it) {
                    adapter.personalQuestions2.add(data?.g() as? String ?: "")
                }
            }

            // answeredCount ends equal to the number of entries under "answers". It stays 0 when
            // that node is absent.
            adapter.answeredCount = 0
            adapter.myAnswers.clear()
            if (dataSnapshot.b("answers")?.g() != null) {
                dataSnapshot.b("answers")?.d()?.let {
                    for (data in it) {
                        val answer = (data?.g() as? Long ?: 0L).toInt()
                        adapter.myAnswers.add(answer)
                        adapter.answeredCount++
                    }
                }
            }

            adapter.usedInterestCount = (dataSnapshot.b("interestCount")?.g() as? Long ?: 0L).toInt()

            // Participants load only once enough personal questions exist and the pool is still
            // empty. A repeated answers snapshot therefore does not reload a pool that is already
            // filled.
            if (adapter.personalQuestions2.size >= adapter.personalQuestionCount && adapter.pool.isEmpty()) {
                var targetGender = "male"

                // Joins the first questionCount answers with underscores. For example, answers [1,
                // 0, 3] with questionCount 3 give "1_0_3".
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

            adapter.notifyItemChanged(0)
            view?.findViewById<RecyclerView>(R.id.uiQuestionMatchRecyclerView)?.h1(0)
            Log.d("notifyDataSetChanged", "fff")
        }

        override fun a(error: c_2) {

        }
    }


    // 监听每日红娘限制
    private val limitsListener = object : r {
        override fun b(dataSnapshot: b_2) {
            Log.e("ananan", dataSnapshot.g().toString())

            if (UserSession.profile?.gender == "female") {
                // Fallback limits apply when dailyLimits is missing. Female users get accept 5,
                // interest 5 and interestedBy 10. Male users get 2, 3 and 4.
                adapter.onSelectionChanged((dataSnapshot.b("dailyLimits")?.b("female")?.b("accept")?.g() as? Long ?: 5L).toInt())
                adapter.maxInterestCount = (dataSnapshot.b("dailyLimits")?.b("female")?.b("interest")?.g() as? Long ?: 5L).toInt()
                adapter.onScrollPositionChanged((dataSnapshot.b("dailyLimits")?.b("female")?.b("interestedBy")?.g() as? Long ?: 10L).toInt())
            } else {
                adapter.onSelectionChanged((dataSnapshot.b("dailyLimits")?.b("male")?.b("accept")?.g() as? Long ?: 2L).toInt())
                adapter.maxInterestCount = (dataSnapshot.b("dailyLimits")?.b("male")?.b("interest")?.g() as? Long ?: 3L).toInt()
                adapter.onScrollPositionChanged((dataSnapshot.b("dailyLimits")?.b("male")?.b("interestedBy")?.g() as? Long ?: 4L).toInt())
            }
            adapter.notifyDataSetChanged()
            Log.d("notifyDataSetChanged", "ggg")

            // When the snapshot's onGoingTime differs from the adapter's, the adapter is reset.
            // The answers listener is then moved to the new period, and the order matters. It is
            // removed using the old onGoingTime before the new value is stored. Swapping these two
            // lines would detach from the new period's ref and leave the old one attached.
            if (adapter.onGoingTime != (dataSnapshot.b("onGoingTime")?.g() as? Long ?: -1L).toInt()) {

                adapter.reset()
                DatabaseRefs.getAnswersRef(adapter.onGoingTime).n(answersListener)
                adapter.onGoingTime = (dataSnapshot.b("onGoingTime")?.g() as? Long ?: -1L).toInt()
                DatabaseRefs.getCurrentQuestions().v("questions").v(adapter.onGoingTime.toString()).c(object : r {
                    override fun b(dataSnapshot: b_2) {
                        adapter.questions.clear()
                        dataSnapshot.d()?.forEach {
                            val question = QuestionModel(title = it?.b("title")?.g() as? String ?: "", type = it?.b("type")?.g() as? String ?: "")
                            it.b("options")?.d()?.forEach { option ->
                                question.options.add(option?.g() as? String ?: "")
                            }
                            it.b("results")?.d()?.forEach { option ->
                                question.results.add(option?.g() as? String ?: "")
                            }
                            adapter.questions.add(question)
                        }
                        // The answers listener is attached only after the questions list is
                        // rebuilt. This means the answers callback always sees the questions for
                        // the same onGoingTime.
                        DatabaseRefs.getAnswersRef(adapter.onGoingTime).d(answersListener)
                    }

                    override fun a(error: c_2) {

                    }
                })

            }


        }

        override fun a(error: c_2) {}
    }


    /**
     * The list is redrawn only when the flag actually changes.
     */
    fun setAdapterFlag(b: Boolean) {
        if (b != adapter.hideAll) {
            adapter.hideAll = b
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
     * The listeners are detached before the view is torn down, so later callbacks do not touch the
     * adapter for a destroyed view.
     */
    override fun onDestroyView() {
        DatabaseRefs.getQuestionMatchInfo().n(limitsListener)
        DatabaseRefs.getAnswersRef(adapter.onGoingTime).n(answersListener)
        DatabaseRefs.getInterestedByRef().m(questionListener)
        DatabaseRefs.getInterestsRef().l("endTime").m(swipeListener)
        super.onDestroyView()
    }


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
                // VIP users get a multiplier of 2, and everyone else gets 1.
                adapter.interestMultiplier = if (UserSession.isVip) 2 else 1
                adapter.notifyDataSetChanged()
            }
        }, intentFilter)
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        registerBroadcastReceiver()

        Log.d("getLastSwipeTimeInPool", "start")
        view.findViewById<RecyclerView>(R.id.uiQuestionMatchRecyclerView).layoutManager = WrapContentLinearLayoutManager(hostActivity)
        view.findViewById<RecyclerView>(R.id.uiQuestionMatchRecyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.uiQuestionMatchRecyclerView).itemAnimator = SlideItemAnimator()

        // 加载红娘池子时间
        loadSwipeTimeInPool()

        // This listener is attached last, after the list and adapter are in place. Its callback
        // chain loads the questions first, then the answers.
        DatabaseRefs.getQuestionMatchInfo().d(limitsListener)
    }


}
