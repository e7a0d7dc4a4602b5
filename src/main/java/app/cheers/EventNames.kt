package app.cheers

/**
 * Names of the app's local broadcasts.
 */
object EventNames {
    const val serverTimestampUpdated = "app.cheers.SERVER_TIMESTAMP_UPDATED"
    const val subscriptionDataChanged = "app.cheers.SUBSCRIPTION_DATA_CHANGED"
    const val subscriptionTimeExpired = "app.cheers.SUBSCRIPTION_TIME_EXPIRED"
}
