/*
 * Exposes Bazaar in-app billing to the Capacitor web layer as the plugin "BazaarPayment". Each
 * plugin method checks its arguments and passes them to one shared BazaarPaymentManager along with
 * callbacks. Those callbacks settle the PluginCall, either resolving it with a JSObject or
 * rejecting it with a message from BazaarErrorMapper. The manager is created in load and
 * disconnected both by disconnect and when the host is destroyed.
 */
package ir.obmenix.app.payment.bazaar

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "BazaarPayment")
class BazaarPaymentPlugin : Plugin() {
    /**
     * Assigned in load; a plugin method reaching it before load would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var manager: BazaarPaymentManager

    override fun load() {
        manager = BazaarPaymentManager(context)
    }

    @PluginMethod
    fun connect(call: PluginCall) {
        // The call stays pending until the manager reports connected or failed; a later disconnect
        // is ignored and never settles the call.
        manager.connect(
            onConnected = {
                val ret = JSObject()
                ret.put("connected", true)
                call.resolve(ret)
            },
            onDisconnected = {},
            onFailed = { error ->
                call.reject(BazaarErrorMapper.mapToUserMessage(error))
            },
        )
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        manager.disconnect()
        call.resolve()
    }

    @PluginMethod
    fun purchaseProduct(call: PluginCall) {
        // A missing or whitespace-only value becomes an empty string after trim and orEmpty, so
        // the blank check below rejects both.
        val productId = call.getString("sku")?.trim().orEmpty()
        val developerPayload = call.getString("payload")?.trim().orEmpty()
        // Not trimmed and may be null; it is passed to the manager unchanged.
        val dynamicPriceToken = call.getString("dynamicPriceToken")

        if (productId.isBlank()) {
            call.reject("sku الزامی است")
            return
        }
        if (developerPayload.isBlank()) {
            call.reject("payload الزامی است")
            return
        }

        // The activity's result registry lets the manager receive the payment result. A user
        // cancellation is rejected with code BAZAAR_PURCHASE_CANCELED, so JavaScript can tell it
        // apart from mapped failures.
        manager.purchaseProduct(
            registry = activity.activityResultRegistry,
            sku = productId,
            payload = developerPayload,
            dynamicPriceToken = dynamicPriceToken,
            onSucceed = { purchaseToken, orderId -> resolvePurchase(call, purchaseToken, orderId) },
            onFailed = { error -> call.reject(BazaarErrorMapper.mapToUserMessage(error)) },
            onCanceled = {
                call.reject(
                    "خرید توسط کاربر لغو شد",
                    "BAZAAR_PURCHASE_CANCELED",
                )
            },
        )
    }

    @PluginMethod
    fun subscribeProduct(call: PluginCall) {
        val productId = call.getString("sku")?.trim().orEmpty()
        val developerPayload = call.getString("payload")?.trim().orEmpty()
        val dynamicPriceToken = call.getString("dynamicPriceToken")

        if (productId.isBlank()) {
            call.reject("sku الزامی است")
            return
        }
        if (developerPayload.isBlank()) {
            call.reject("payload الزامی است")
            return
        }

        // Same validation and callbacks as purchaseProduct; only the manager method differs.
        manager.subscribeProduct(
            registry = activity.activityResultRegistry,
            sku = productId,
            payload = developerPayload,
            dynamicPriceToken = dynamicPriceToken,
            onSucceed = { purchaseToken, orderId -> resolvePurchase(call, purchaseToken, orderId) },
            onFailed = { error -> call.reject(BazaarErrorMapper.mapToUserMessage(error)) },
            onCanceled = {
                call.reject(
                    "خرید توسط کاربر لغو شد",
                    "BAZAAR_PURCHASE_CANCELED",
                )
            },
        )
    }

    /**
     * orderId is added only when non-blank, so for null or "" the result holds just purchaseToken.
     */
    private fun resolvePurchase(call: PluginCall, purchaseToken: String, orderId: String?) {
        val ret = JSObject()
        ret.put("purchaseToken", purchaseToken)
        if (!orderId.isNullOrBlank()) {
            ret.put("orderId", orderId)
        }
        call.resolve(ret)
    }

    @PluginMethod
    fun consumeProduct(call: PluginCall) {
        val purchaseToken = call.getString("purchaseToken")
        // Only a missing value is rejected here; an empty string still goes to the manager.
        if (purchaseToken == null) {
            call.reject("purchaseToken الزامی است")
            return
        }

        manager.consumeProduct(
            purchaseToken = purchaseToken,
            onSucceed = {
                val ret = JSObject()
                ret.put("success", true)
                call.resolve(ret)
            },
            onFailed = { error ->
                call.reject(BazaarErrorMapper.mapToUserMessage(error))
            },
        )
    }

    /**
     * Releases the connection before the superclass teardown runs.
     */
    override fun handleOnDestroy() {
        manager.disconnect()
        super.handleOnDestroy()
    }
}
