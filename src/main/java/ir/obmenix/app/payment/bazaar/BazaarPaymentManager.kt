/*
 * Wraps the Poolakey in-app billing library behind plain callback methods: each call builds the
 * library's callback block and forwards its success, failure or cancel outcome to lambdas the
 * caller passes in. One Payment object, built once from the context and a signature-check setting,
 * serves every method. The only mutable state is the Connection returned by connect, which
 * disconnect ends and clears. Purchases and subscriptions use the same request shape and both
 * report a purchase token and order id.
 */
package ir.obmenix.app.payment.bazaar

import android.content.Context
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest

class BazaarPaymentManager(context: Context) {
    private var paymentConnection: Connection? = null
    /**
     * A non-blank key turns on the library's signature check with that key, while a blank one
     * switches the check off. The choice is fixed once per instance.
     */
    private val securityCheck: SecurityCheck = "BAZAAR_RSA_PUBLIC_KEY_PLACEHOLDER".let {
        if (it.isNotBlank()) {
            SecurityCheck.Enable(it)
        } else {
            SecurityCheck.Disable
        }
    }
    private val paymentConfig: PaymentConfiguration = PaymentConfiguration(securityCheck)
    private val payment: Payment = Payment(context, paymentConfig)

    fun connect(
        onConnected: () -> Unit,
        onDisconnected: () -> Unit,
        onFailed: (Throwable) -> Unit
    ) {
        // The returned Connection is kept only so that disconnect can end it later.
        paymentConnection = payment.connect {
            connectionSucceed {
                onConnected()
            }
            disconnected {
                onDisconnected()
            }
            connectionFailed {
                onFailed(it)
            }
        }
    }

    fun purchaseProduct(
        registry: ActivityResultRegistry,
        sku: String,
        payload: String,
        dynamicPriceToken: String?,
        onSucceed: (purchaseToken: String, orderId: String) -> Unit,
        onFailed: (Throwable) -> Unit,
        onCanceled: () -> Unit
    ) {
        // dynamicPriceToken may be null. The same three values also build the subscription request
        // below.
        val request = PurchaseRequest(sku, payload, dynamicPriceToken)
        payment.purchaseProduct(registry, request) {
            purchaseFlowBegan {
            }
            failedToBeginFlow {
                onFailed(it)
            }
            purchaseSucceed {
                // Only the token and the order id leave this class, and that token is the value
                // consumeProduct takes.
                onSucceed(it.purchaseToken, it.orderId)
            }
            purchaseCanceled {
                onCanceled()
            }
            purchaseFailed {
                onFailed(it)
            }
        }
    }

    fun subscribeProduct(
        registry: ActivityResultRegistry,
        sku: String,
        payload: String,
        dynamicPriceToken: String?,
        onSucceed: (purchaseToken: String, orderId: String) -> Unit,
        onFailed: (Throwable) -> Unit,
        onCanceled: () -> Unit
    ) {
        val request = PurchaseRequest(sku, payload, dynamicPriceToken)
        // This follows the same flow as purchaseProduct but goes through the library's
        // subscription call, so the outcomes reach the same three lambdas.
        payment.subscribeProduct(registry, request) {
            purchaseFlowBegan {
            }
            failedToBeginFlow {
                onFailed(it)
            }
            purchaseSucceed {
                onSucceed(it.purchaseToken, it.orderId)
            }
            purchaseCanceled {
                onCanceled()
            }
            purchaseFailed {
                onFailed(it)
            }
        }
    }

    fun consumeProduct(
        purchaseToken: String,
        onSucceed: () -> Unit,
        onFailed: (Throwable) -> Unit
    ) {
        payment.consumeProduct(purchaseToken) {
            consumeSucceed {
                onSucceed()
            }
            consumeFailed {
                onFailed(it)
            }
        }
    }

    fun getPurchasedProducts(
        onSucceed: (List<PurchaseInfo>) -> Unit,
        onFailed: (Throwable) -> Unit
    ) {
        // The list, which may be empty, is handed to onSucceed unfiltered.
        payment.getPurchasedProducts() {
            querySucceed {
                onSucceed(it)
            }
            queryFailed {
                onFailed(it)
            }
        }
    }

    fun getSubscribedProducts(
        onSucceed: (List<PurchaseInfo>) -> Unit,
        onFailed: (Throwable) -> Unit
    ) {
        payment.getSubscribedProducts() {
            querySucceed {
                onSucceed(it)
            }
            queryFailed {
                onFailed(it)
            }
        }
    }

    fun checkTrialSubscription(
        onSucceed: (isAvailable: Boolean) -> Unit,
        onFailed: (Throwable) -> Unit
    ) {
        payment.checkTrialSubscription() {
            checkTrialSubscriptionSucceed {
                // Only the availability flag is forwarded, and the rest of the result is dropped.
                onSucceed(it.isAvailable)
            }
            checkTrialSubscriptionFailed {
                onFailed(it)
            }
        }
    }

    fun disconnect() {
        // This does nothing when no connection is held. Clearing the field afterwards makes a
        // repeated disconnect a no-op.
        paymentConnection?.disconnect()
        paymentConnection = null
    }
}
