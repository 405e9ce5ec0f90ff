// Stand-in for Cafe Bazaar's Poolakey in-app billing library, which no reachable registry serves.
// It plays the store app (com.farsitel.bazaar): a connection needs that app installed, and a
// purchase is the store's answer to an Intent launched to it. Nothing is paid unless that launch
// is answered with RESULT_OK and a purchase token.
package ir.cafebazaar.poolakey

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.entity.TrialSubscriptionInfo
import ir.cafebazaar.poolakey.exception.BazaarNotSupportedException
import ir.cafebazaar.poolakey.exception.ConsumeFailedException
import ir.cafebazaar.poolakey.exception.DisconnectException
import ir.cafebazaar.poolakey.request.PurchaseRequest

class Payment(private val context: Context, config: PaymentConfiguration) {
    private var connection: Connection? = null
    private var launches = 0

    fun connect(callback: ConnectionCallback.() -> Unit = {}): Connection {
        val handlers = ConnectionCallback().apply(callback)
        val newConnection = Connection(this, handlers)
        try {
            // This stub counts as connected once the package is merely installed. Poolakey instead
            // binds to Bazaar's billing service.
            context.packageManager.getPackageInfo(BAZAAR_PACKAGE_NAME, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            handlers.onFailed(BazaarNotSupportedException())
            return newConnection
        }
        connection = newConnection
        handlers.onSucceed()
        return newConnection
    }

    fun purchaseProduct(registry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) =
        launchFlow(registry, request, PURCHASES, callback)

    fun subscribeProduct(registry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) =
        launchFlow(registry, request, SUBSCRIPTIONS, callback)

    fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) {
        val handlers = ConsumeCallback().apply(callback)
        val owned = owned(PURCHASES)
        when {
            connection == null -> handlers.onFailed(DisconnectException())
            !owned.contains(purchaseToken) -> handlers.onFailed(ConsumeFailedException())
            else -> {
                owned.edit().remove(purchaseToken).apply()
                handlers.onSucceed()
            }
        }
    }

    fun getPurchasedProducts(callback: PurchaseQueryCallback.() -> Unit) = query(PURCHASES, callback)

    fun getSubscribedProducts(callback: PurchaseQueryCallback.() -> Unit) = query(SUBSCRIPTIONS, callback)

    fun checkTrialSubscription(callback: CheckTrialSubscriptionCallback.() -> Unit) {
        val handlers = CheckTrialSubscriptionCallback().apply(callback)
        // This stub answers every connected trial check with false. Poolakey asks the Bazaar app.
        if (connection == null) handlers.onFailed(DisconnectException()) else handlers.onSucceed(TrialSubscriptionInfo(false))
    }

    private fun query(type: String, callback: PurchaseQueryCallback.() -> Unit) {
        val handlers = PurchaseQueryCallback().apply(callback)
        if (connection == null) {
            handlers.onFailed(DisconnectException())
            return
        }
        handlers.onSucceed(owned(type).all.map { (token, orderId) -> PurchaseInfo(token, orderId as String) })
    }

    private fun launchFlow(registry: ActivityResultRegistry, request: PurchaseRequest, type: String, callback: PurchaseCallback.() -> Unit) {
        val handlers = PurchaseCallback().apply(callback)
        if (connection == null) {
            handlers.onFailedToBegin(DisconnectException())
            return
        }
        lateinit var launcher: ActivityResultLauncher<Intent>
        launcher = registry.register("poolakey_${type}_${launches++}", ActivityResultContracts.StartActivityForResult()) { result ->
            launcher.unregister()
            val purchaseToken = result.data?.getStringExtra(EXTRA_PURCHASE_TOKEN)
            if (result.resultCode == Activity.RESULT_OK && purchaseToken != null) {
                val orderId = result.data?.getStringExtra(EXTRA_ORDER_ID).orEmpty()
                owned(type).edit().putString(purchaseToken, orderId).apply()
                handlers.onSucceed(PurchaseInfo(purchaseToken, orderId))
            } else {
                handlers.onCanceled()
            }
        }
        val intent = Intent("$BAZAAR_PACKAGE_NAME.$type").setPackage(BAZAAR_PACKAGE_NAME)
            .putExtra("sku", request.productId)
            .putExtra("payload", request.payload)
            .putExtra("dynamicPriceToken", request.dynamicPriceToken)
        handlers.onFlowBegan()
        try {
            launcher.launch(intent)
        } catch (e: Exception) {
            launcher.unregister()
            handlers.onFailedToBegin(e)
        }
    }

    /**
     * Owned purchases live in this app's own SharedPreferences in this stub. Poolakey reads and
     * consumes them through the Bazaar app.
     */
    private fun owned(type: String) = context.getSharedPreferences("poolakey_$type", Context.MODE_PRIVATE)

    internal fun close(closing: Connection) {
        if (connection !== closing) return
        connection = null
        closing.handlers.onDisconnected()
    }

    companion object {
        const val BAZAAR_PACKAGE_NAME = "com.farsitel.bazaar"
        const val EXTRA_PURCHASE_TOKEN = "purchaseToken"
        const val EXTRA_ORDER_ID = "orderId"
        private const val PURCHASES = "inapp"
        private const val SUBSCRIPTIONS = "subs"
    }
}

class Connection internal constructor(private val payment: Payment, internal val handlers: ConnectionCallback) {
    fun disconnect() = payment.close(this)
}

class ConnectionCallback {
    internal var onSucceed: () -> Unit = {}
    internal var onFailed: (Throwable) -> Unit = {}
    internal var onDisconnected: () -> Unit = {}
    fun connectionSucceed(block: () -> Unit) { onSucceed = block }
    fun connectionFailed(block: (Throwable) -> Unit) { onFailed = block }
    fun disconnected(block: () -> Unit) { onDisconnected = block }
}

class PurchaseCallback {
    internal var onFlowBegan: () -> Unit = {}
    internal var onFailedToBegin: (Throwable) -> Unit = {}
    internal var onSucceed: (PurchaseInfo) -> Unit = {}
    internal var onCanceled: () -> Unit = {}
    fun purchaseFlowBegan(block: () -> Unit) { onFlowBegan = block }
    fun failedToBeginFlow(block: (Throwable) -> Unit) { onFailedToBegin = block }
    fun purchaseSucceed(block: (PurchaseInfo) -> Unit) { onSucceed = block }
    fun purchaseCanceled(block: () -> Unit) { onCanceled = block }
    // The stand-in's flow fails only before it begins, so this handler is never called.
    fun purchaseFailed(@Suppress("UNUSED_PARAMETER") block: (Throwable) -> Unit) = Unit
}

class ConsumeCallback {
    internal var onSucceed: () -> Unit = {}
    internal var onFailed: (Throwable) -> Unit = {}
    fun consumeSucceed(block: () -> Unit) { onSucceed = block }
    fun consumeFailed(block: (Throwable) -> Unit) { onFailed = block }
}

class PurchaseQueryCallback {
    internal var onSucceed: (List<PurchaseInfo>) -> Unit = {}
    internal var onFailed: (Throwable) -> Unit = {}
    fun querySucceed(block: (List<PurchaseInfo>) -> Unit) { onSucceed = block }
    fun queryFailed(block: (Throwable) -> Unit) { onFailed = block }
}

class CheckTrialSubscriptionCallback {
    internal var onSucceed: (TrialSubscriptionInfo) -> Unit = {}
    internal var onFailed: (Throwable) -> Unit = {}
    fun checkTrialSubscriptionSucceed(block: (TrialSubscriptionInfo) -> Unit) { onSucceed = block }
    fun checkTrialSubscriptionFailed(block: (Throwable) -> Unit) { onFailed = block }
}
