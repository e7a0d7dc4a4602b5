/*
 * Drives the question match list from public fields set from outside: row 0 works through
 * questions by answeredCount and then swipes through pool, and the rows after it show interests
 * and a capped slice of interestedBy. loadParticipates fills pool starting after the last
 * createdAt swiped for that gender and search key. rateParticipate consumes the pool one head at a
 * time, recording interest within the limit and saving the swipe time both locally and remotely.
 * hideAll empties the whole list.
 */
package app.cheers.question_match

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.cheers.MyApplication
import app.cheers.R
import app.cheers.data.DatabaseRefs
import app.cheers.data.UserSession
import app.cheers.inflateLayout
import app.cheers.model.QuestionInterestModel
import app.cheers.model.QuestionInterestedByModel
import app.cheers.model.QuestionMatchParticipateModel
import app.cheers.model.QuestionModel
import app.cheers.showToast
import app.cheers.utils.SlideItemAnimator
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * The question match tab's list. Row 0 is today's next unanswered question, or, once all are
 * answered, the first participant of the pool to swipe (interest or pass); then the people the
 * user is interested in, then those interested in the user.
 */
class QuestionMatchAdapter(
    private val activity: FragmentActivity,
    private val loadingCallback: LoadingCallback,
    private val recyclerView: RecyclerView?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface LoadingCallback {
        fun onLoadingChanged(show: Boolean)
    }

    val questions = ArrayList<QuestionModel>()
    /**
     * Only its size is read here, as the key for the next answer.
     */
    val myAnswers = ArrayList<Int>()
    val personalQuestions2 = ArrayList<String>()
    val pool = ArrayList<QuestionMatchParticipateModel>()
    val interests = ArrayList<QuestionInterestModel>()
    val interestedBy = ArrayList<QuestionInterestedByModel>()
    /**
     * Last swiped createdAt per poolKey; loadParticipates starts after it, and rateParticipate
     * updates it.
     */
    var lastCreatedAtMap = LinkedHashMap<String, Long>()
    /**
     * Passed to the participates and participate-status paths; it stays -1 until set from outside.
     */
    var onGoingTime = -1
    /**
     * Index of the question that row 0 shows; once it reaches questions.size, row 0 switches to
     * the pool.
     */
    var answeredCount = 0
    var usedInterestCount = 0
    var maxInterestCount = 0
    /**
     * The interest limit is maxInterestCount times this, so 5 times 2 allows 10.
     */
    var interestMultiplier = 1
    var hideAll = false
    private var acceptLimit = 0
    private var interestedByLimit = 0
    /**
     * gender and searchKey joined by an underscore, such as female_abc; when it is saved as the
     * last swipe time, the first underscore becomes a path separator, giving female/abc.
     */
    private var poolKey = ""
    private val animator = SlideItemAnimator()

    val questionCount get() = questions.size
    val personalQuestionCount = 2

    init {
        recyclerView?.itemAnimator = animator
    }

    /** The daily number of accepted matches. */
    fun onSelectionChanged(limit: Int) {
        acceptLimit = limit
    }

    /** The daily number of people shown as interested in the user. */
    fun onScrollPositionChanged(limit: Int) {
        interestedByLimit = limit
    }

    /** A new period: its questions, answers and pool start again. */
    fun reset() {
        // interests, interestedBy and lastCreatedAtMap survive a reset, so the pool still resumes
        // after the last swipe.
        questions.clear()
        myAnswers.clear()
        personalQuestions2.clear()
        pool.clear()
        answeredCount = 0
        usedInterestCount = 0
        notifyDataSetChanged()
    }

    /** Loads the participants who gave the same answers, newer than the last one swiped. */
    fun loadParticipates(gender: String, searchKey: String) {
        poolKey = "${gender}_$searchKey"
        loadingCallback.onLoadingChanged(true)
        // startAt is one past the stored createdAt so the last swiped participant is not loaded
        // again; with none stored, the query starts at 1.
        DatabaseRefs.getParticipates(gender, onGoingTime, searchKey).orderByChild("createdAt")
            .startAt((lastCreatedAtMap[poolKey] ?: 0L) + 1).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Each load replaces the pool rather than extending it, and the user's own
                    // entry is dropped.
                    pool.clear()
                    snapshot.children.filter { it.key != UserSession.getCurrentUser()?.uid }.forEach { pool += participant(it) }
                    loadingCallback.onLoadingChanged(false)
                    notifyItemChanged(0)
                }

                override fun onCancelled(error: DatabaseError) {
                    loadingCallback.onLoadingChanged(false)
                }
            })
    }

    /**
     * Missing or mistyped fields fall back to defaults, with gender male and age 0; the key always
     * exists for a child snapshot.
     */
    private fun participant(it: DataSnapshot) = QuestionMatchParticipateModel(
        uid = it.key!!,
        createdAt = it.child("createdAt").value as? Long ?: 0L,
        nickname = it.child("nickname").value as? String ?: "",
        gender = it.child("gender").value as? String ?: "male",
        age = (it.child("age").value as? Long ?: 0L).toInt(),
        location = it.child("location").value as? String ?: "",
        introduction = it.child("introduction").value as? String ?: "",
    )

    /**
     * Swipes the pool's first participant: a rate above 0 is interest, which counts against the
     * daily limit (times the VIP multiplier); 0 passes. Either way the pool moves on and its time
     * is kept.
     */
    fun rateParticipate(rate: Int) {
        // An empty pool makes a swipe do nothing.
        val target = pool.firstOrNull() ?: return
        if (rate > 0) {
            // With maxInterestCount 5 and multiplier 2, the 11th interest shows team_full and
            // returns before the removal below, so the same participant stays at the top.
            if (usedInterestCount >= maxInterestCount * interestMultiplier) {
                activity.showToast(activity.getString(R.string.team_full))
                return
            }
            usedInterestCount++
            DatabaseRefs.getParticipateStatus(onGoingTime).child("interestCount").setValue(usedInterestCount)
            // The interest expires one day after the current time and starts with status 0,
            // copying the target's profile fields.
            DatabaseRefs.getInterest().child(target.uid).setValue(mapOf(
                "endTime" to MyApplication.currentTime + android.text.format.DateUtils.DAY_IN_MILLIS,
                "rate" to rate, "status" to 0,
                "profile" to mapOf("nickname" to target.nickname, "gender" to target.gender, "age" to target.age, "location" to target.location)
            ))
        }
        // Set before the change notification so the animation direction matches the choice.
        animator.setSlideDirection(if (rate > 0) 1 else -1)
        pool.removeAt(0)
        lastCreatedAtMap[poolKey] = target.createdAt
        DatabaseRefs.getLastSwipeTime().child(poolKey.replaceFirst('_', '/')).setValue(target.createdAt)
        notifyItemChanged(0)
    }

    private fun answer(option: Int) {
        // The answer goes under key myAnswers.size; this method changes neither myAnswers nor
        // answeredCount.
        DatabaseRefs.getParticipateStatus(onGoingTime).child("answers").child(myAnswers.size.toString()).setValue(option)
        // Personal questions are written only while personalQuestions2 is empty, with blanks for a
        // missing profile or question.
        if (personalQuestions2.isEmpty()) {
            val profile = UserSession.profile
            DatabaseRefs.getParticipateStatus(onGoingTime).child("personalQuestions")
                .setValue(listOf(profile?.question1 ?: "", profile?.question2 ?: ""))
        }
    }

    /**
     * Example: 3 interests, 10 interestedBy and a limit of 4 give 1 + 3 + 4 = 8 rows; a limit of 0
     * or less means no cap, giving 14.
     */
    override fun getItemCount() = if (hideAll) 0 else 1 + interests.size + interestedBy.size.coerceAtMost(interestedByLimit.takeIf { it > 0 } ?: Int.MAX_VALUE)

    override fun getItemViewType(position: Int) = when {
        position == 0 -> 0
        // With 3 interests, positions 1 to 3 are interests, and positions from 4 on are
        // interestedBy, read at index position minus 4 in onBindViewHolder.
        position <= interests.size -> 1
        else -> 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(
        parent.inflateLayout(if (viewType == 0) R.layout.item_question_match else R.layout.item_question_interest)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        when (getItemViewType(position)) {
            0 -> bindTop(view)
            1 -> interests[position - 1].let { bindPerson(view, it.nickname, "${it.age} ${it.location}", it.status) }
            else -> interestedBy[position - 1 - interests.size].let { bindPerson(view, it.nickname, it.message, it.status) }
        }
    }

    private fun bindPerson(view: View, nickname: String, text: String, status: Int) {
        view.findViewById<TextView>(R.id.uiInterestNickname).text = nickname
        view.findViewById<TextView>(R.id.uiInterestMessage).text = text
        // Any positive status reads as becoming friends, and 0 or less as proposed.
        view.findViewById<TextView>(R.id.uiInterestStatus).text = view.context.getString(if (status > 0) R.string.becomeFriend else R.string.proposed)
    }

    private fun bindTop(view: View) {
        val title = view.findViewById<TextView>(R.id.uiQuestion)
        val options = view.findViewById<LinearLayout>(R.id.uiOptions)
        options.removeAllViews()
        // getOrNull gives null once every question is answered, which moves row 0 to the pool
        // head, or to the match_doing text when the pool is empty.
        val question = questions.getOrNull(answeredCount)
        if (question != null) {
            title.text = question.title
            question.options.forEachIndexed { index, text -> options.addView(button(view, text) { answer(index) }) }
            return
        }
        val next = pool.firstOrNull()
        title.text = next?.let { "${it.nickname}, ${it.age} ${it.location}\n${it.introduction}" } ?: view.context.getString(R.string.match_doing)
        if (next != null) {
            options.addView(button(view, view.context.getString(R.string.wantToMakeFriend)) { rateParticipate(1) })
            options.addView(button(view, view.context.getString(R.string.cancel)) { rateParticipate(0) })
        }
    }

    private fun button(view: View, text: String, onClick: () -> Unit) = TextView(view.context).apply {
        this.text = text
        setPadding(24, 24, 24, 24)
        setTextColor(view.context.resources.getColor(R.color.colorPrimary))
        setOnClickListener { onClick() }
    }
}
