/*
 * Data class holding loosely typed timestamps, nested string-keyed maps, a profile, ticket
 * counters and two mutable fields: the developer flag and location.
 */
package app.cheers.model

/**
 * Every property has a default, so the class can be built with no arguments.
 */
data class QueueModel(
    val createdAt: Any? = null,
    val timestamp: Any? = null,
    val comeback: Int = 0,

    val lookingFor: Map<String, Map<String, Any?>?>? = null,
    val myProfile: Profile? = null,


    val info: Map<String, Any?>? = null,
    val call: Map<String, Any?>? = null,
    val vipTicket: Int = 0,
    val vipTicketForFirstTime: Boolean? = false,

    var isDeveloper: Boolean = false,

    var location: Map<String, Double>? = null,
) {
    // Bean-style accessors alongside the property's own isDeveloper()/setDeveloper()
    fun getIsDeveloper(): Boolean = isDeveloper

    fun setIsDeveloper(isDeveloper: Boolean) {
        this.isDeveloper = isDeveloper
    }
}
