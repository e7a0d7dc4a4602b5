/*
 * Pairs a user's summary with an end time; only uid and endTime are required, and only status is
 * mutable.
 */
package app.cheers.model

data class QuestionInterestModel(
    val uid: String,
    val endTime: Long,
    val nickname: String = "",
    val gender: String = "male",
    val age: Int = 0,
    val location: String = "",
    val constellation: String = "",
    var status: Int = 0,
)
