/*
 * Runs the shop screen over a BillingClient that this activity both owns and listens to: onCreate
 * builds and connects it, setup success queries diamond and subscription products into one list,
 * and a tap launches the billing flow for the tapped product. Paid purchases go to RewardManager,
 * and diamond orders also get a ConsumePurchaseListener on the server's order entry. A setup
 * failure or a disconnection only shows the out_of_stock hint, and onDestroy ends the connection.
 */
package app.cheers.iab

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import app.cheers.BaseActivity
import app.cheers.MyApplication
import app.cheers.R
import app.cheers.data.DatabaseRefs
import app.cheers.data.RewardManager
import app.cheers.showToast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

/**
 * The shop: diamond packs and VIP subscriptions from Play Billing. A purchase counts only once the
 * server marks its order; ConsumePurchaseListener then consumes it. activityType is Shop, PopUp or
 * Discount and only changes the title.
 */
class IabActivity : BaseActivity(), PurchasesUpdatedListener, BillingClientStateListener {
    var billingClient: BillingClient? = null
    /**
     * Filled by both product queries in whatever order they answer; list row positions index
     * straight into it, so it is only changed on the UI thread together with the adapter.
     */
    private val products = ArrayList<SkuDetails>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_iab)
        findViewById<TextView>(R.id.uiIabTextDesc).text = getString(
            if (intent.getStringExtra("activityType") == "Discount") R.string.discount_hint else R.string.setting_subscribe1
        )
        findViewById<ListView>(R.id.uiIabList).setOnItemClickListener { _, _, position, _ -> buy(products[position]) }
        // This activity is both the purchase listener and the connection listener, so
        // onBillingSetupFinished is what starts the queries.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
            .also { it.startConnection(this) }
    }

    override fun onDestroy() {
        billingClient?.endConnection()
        super.onDestroy()
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            runOnUiThread { findViewById<TextView>(R.id.uiIabHint).text = getString(R.string.out_of_stock) }
            return
        }
        query(BillingClient.SkuType.INAPP, DIAMOND_SKUS)
        query(BillingClient.SkuType.SUBS, SUBSCRIPTION_SKUS)
    }

    override fun onBillingServiceDisconnected() {
        runOnUiThread { findViewById<TextView>(R.id.uiIabHint).text = getString(R.string.out_of_stock) }
    }

    private fun query(type: String, skus: List<String>) {
        val params = SkuDetailsParams.newBuilder().setType(type).setSkusList(skus).build()
        billingClient?.querySkuDetailsAsync(params) { _, details ->
            runOnUiThread {
                // Results from the in-app and subscription queries are appended and the whole
                // adapter is rebuilt, which keeps rows aligned with products; a null result adds
                // nothing.
                products += details.orEmpty()
                findViewById<ListView>(R.id.uiIabList).adapter =
                    ArrayAdapter(this, android.R.layout.simple_list_item_1, products.map { "${it.title}  ${it.price}" })
            }
        }
    }

    private fun buy(product: SkuDetails) {
        billingClient?.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(product).build())
    }

    /** A paid purchase is handed to the server; anything else is told to the user and grants nothing. */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases.isNullOrEmpty()) {
            runOnUiThread { showToast(getString(R.string.send_failed)) }
            return
        }
        // Only PURCHASED entries are handled; pending ones are skipped and grant nothing here.
        // Only the first SKU of each purchase is read.
        for (purchase in purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
            val sku = purchase.skus[0]
            if (sku in SUBSCRIPTION_SKUS) {
                RewardManager.subscribe(sku, purchase.orderId, purchase.packageName, purchase.purchaseToken,
                    purchase.developerPayload, purchase.signature, purchase.purchaseTime)
            } else {
                // The diamond count is the SKU's text after its last underscore: diamond_50 gives
                // 50, and a SKU without a numeric suffix gives 0.
                RewardManager.buyDiamond(sku.substringAfterLast('_').toIntOrNull() ?: 0, sku, purchase.orderId,
                    purchase.packageName, purchase.purchaseToken, purchase.developerPayload, purchase.signature,
                    purchase.purchaseTime, purchase.purchaseState)
                // Dots are removed from the orderId because Firebase Realtime Database keys may
                // not contain them, so an orderId such as 12.34 becomes the key 1234. The listener
                // stays attached to that order entry.
                DatabaseRefs.getDiamondOrder(purchase.orderId.replace(".", ""))
                    .addValueEventListener(ConsumePurchaseListener(purchase, this))
            }
        }
    }

    /**
     * Posted to the UI thread so it may be called from any thread.
     */
    fun onPurchaseConsumed() {
        runOnUiThread { showToast(getString(R.string.vip_match_done)) }
    }

    companion object {
        private val DIAMOND_SKUS = listOf("diamond_10", "diamond_50", "diamond_100")
        private val SUBSCRIPTION_SKUS = listOf("vip_monthly")

        /** Opens the shop as a pop-up once a rating has been given. */
        fun showAfterScore() {
            val context = MyApplication.getContext()
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a context that is not an
            // Activity.
            context.startActivity(Intent(context, IabActivity::class.java)
                .putExtra("activityType", "PopUp").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
