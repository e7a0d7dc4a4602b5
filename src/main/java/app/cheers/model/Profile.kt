/*
 * Holds one user's profile as a mutable record of text fields, online state, last-online time and
 * nullable flags.
 */
package app.cheers.model

/**
 * Every parameter has a default, so Profile() works; the nullable fields start as null, keeping
 * unset apart from false or zero.
 */
data class Profile(
    var nickname: String = "",
    var gender: String = "male",
    var age: Int = 0,
    var isOnline: Boolean? = null,
    var introduction: String = "",
    var loginApiVersion: Int = 0,
    var showLastOnlineTime: Boolean = true,

    var location: String = "",

    var constellation: String = "",
    var relation: String = "",
    var job: String = "",
    var personality: String = "",
    var looks: String = "",
    var hobbies: String = "",
    var dream: String = "",

    var question1: String = "",
    var question2: String = "",

    var profilePhoto: String = "",

    var lastOnlineTime: Long = 0,

    var safeMode: Boolean? = null,
    var pornographic: Long = 0,

    var createdVersion: Int? = null,

    var randomUserType: Int? = null,
) {
    // Bean-style accessor alongside the generated isOnline() getter
    fun getIsOnline(): Boolean? = isOnline
}
