/*
 * Mutable subscription fields, all nullable and null by default, allowing no-argument
 * construction.
 */
package app.cheers.model

data class SubscriptionData(
    var subSkuId: String? = null,
    var nextSubHasCanceled: Boolean? = null,
    var subExpiryTime: Long? = null,
    var lastGetTime: Long? = null,
    var isFreeTrial: Boolean? = null,
)
