/*
 * Holds one person's profile text, a uid, an end time, a rate and status, and three string lists;
 * as a data class it gets equals, hashCode and copy over every constructor property.
 */
package app.cheers.model

/**
 * Only uid and endTime lack defaults; the val lists are still mutable ArrayLists, and changing any
 * var or list content changes equality and hashCode.
 */
data class QuestionInterestedByModel(
        val uid: String,
        val endTime: Long,
        val rate: Int = 4,
        var status: Int = 0,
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
        val personalQuestions: ArrayList<String> = arrayListOf(),
        val message: String = "",
        val friendAnswers: ArrayList<String> = arrayListOf(),
        val friendQuestions: ArrayList<String> = arrayListOf()
)
