/*
 * Consumes an in-app purchase once a database value it listens to reads true, then tells the
 * owning activity and detaches itself from the diamond-order reference keyed by the purchase's
 * order id with dots removed. Consumption is started asynchronously and its outcome is only
 * logged.
 */
package app.cheers.iab

import app.cheers.data.DatabaseRefs

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class ConsumePurchaseListener internal constructor(
    private val purchase: Purchase,
    private val activity: IabActivity
) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // A false, null or non-Boolean value does nothing, so the listener stays attached and
        // waits for a later change.
        if (dataSnapshot.value as? Boolean == true) {
            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            activity.billingClient?.consumeAsync(consumeParams) { billingResult, s -> logConsumeResult(purchase, billingResult, s) }

            // Runs right after consumeAsync is started, without waiting for the billing result.
            activity.onPurchaseConsumed()

            // order ids are used as database keys without dots
            DatabaseRefs.getDiamondOrder(purchase.orderId.replace(".", "")).removeEventListener(this)
        }
    }

    override fun onCancelled(firebaseError: DatabaseError) {

    }

    private fun logConsumeResult(purchase: Purchase, billingResult: BillingResult,
                                 purchaseToken: String) {
        System.out.println("iap consumeAsync ${purchase.skus[0]} ${billingResult.responseCode}")
    }
}
