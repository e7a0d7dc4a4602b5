/*
 * Holds optional configuration values, each defaulting to null except loginApiVersion, which
 * defaults to 0.
 */
package app.cheers.data.model

data class ConfigModel(
        var isServiceAvailable: Boolean? = null,
        val announcement: String? = null,
        val instantMatchGenderStartTime: Long? = null,
        val instantMatchGenderEndTime: Long? = null,
        val femaleAnnouncement: String? = null,
        val countDownTimer: Long? = null,
        val reloadAdsTime: Long? = null,
        val iapEventV2EndTime: Long? = null,
        val iapEventV2StartTime: Long? = null,
        val serverTimestamp: Long? = null,
        val days: Int? = null,
        val forceUpdateTo: Long? = null,
        val loginApiVersion: Int = 0) {

    /**
     * Returns the flag as stored, which is null if it was not given at construction and never set.
     */
    fun getIsServiceAvailable(): Boolean? {
        return isServiceAvailable
    }

    /**
     * Takes a non-null Boolean, so calling this can never put the flag back to null.
     */
    fun setIsServiceAvailable(isServiceAvailable: Boolean) {
        this.isServiceAvailable = isServiceAvailable
    }
}
