/*
 * Holds one question: its title, type, options and result texts.
 */
package app.cheers.model

data class QuestionModel (
    val options: ArrayList<String> = ArrayList(),
    val results: ArrayList<String> = ArrayList(),
    var title: String,
    var type: String
)
