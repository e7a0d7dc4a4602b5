/*
 * Holds one participant's question-matching entry: an id, a creation time, question and answer
 * lists, and profile fields.
 */
package app.cheers.model

/**
 * Only uid and createdAt are required; the rest default to zero, empty values, gender "male",
 * isSafe true and onlyShowToGender "all".
 */
data class QuestionMatchParticipateModel (
    val uid: String,
    val createdAt: Long,
    val interestedByCount: Int = 0,
    val personalQuestions: ArrayList<String> = ArrayList(),
    val answers: ArrayList<Int> = ArrayList(),
    var nickname: String = "",
    var gender: String = "male",
    var age: Int = 0,
    var introduction: String = "",
    var location: String = "",
    var constellation: String = "",
    var relation: String = "",
    var job: String = "",
    var personality: String = "",
    var looks: String = "",
    var hobbies: String = "",
    var dream: String = "",
    var safeMode: Boolean = false,
    var isSafe: Boolean = true,
    var onlyShowToGender: String = "all"
)
