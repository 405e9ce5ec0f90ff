/*
 * Drives the BazaarPayment plugin through the bridge against the Poolakey stub. Installing the
 * com.farsitel.bazaar package lets connect succeed. answerStore plays the store's reply to the
 * Intent the plugin launched. Bought tokens are kept per context in SharedPreferences, so a second
 * BazaarPaymentManager reads back what the plugin bought.
 */
package ir.obmenix.app.payment.bazaar

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.exception.BazaarNotSupportedException
import ir.cafebazaar.poolakey.exception.ConsumeFailedException
import ir.cafebazaar.poolakey.exception.DisconnectException
import ir.obmenix.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BazaarPaymentPluginTest : AppTest() {
    /**
     * The expected disconnect text comes from the mapper, so the tests do not repeat the literal.
     */
    private val disconnected = BazaarErrorMapper.mapToUserMessage(DisconnectException())

    /**
     * connect succeeds only once the store package exists in the shadow package manager, because
     * the stub checks getPackageInfo.
     */
    private fun startConnected() {
        start()
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.farsitel.bazaar" })
        assertEquals(true, call("BazaarPayment", "connect").data!!.getBool("connected"))
    }

    /** Answers the purchase screen that the store app was asked to show: only RESULT_OK with a token pays. */
    private fun answerStore(resultCode: Int, result: Intent?) {
        // This takes the Intent the plugin launched for a result and routes the reply back to the
        // launcher that was registered for it.
        val launched = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.farsitel.bazaar", launched.`package`)
        shadowOf(activity).receiveResult(launched, resultCode, result)
    }

    /**
     * The failure handler rethrows, so a failed connect fails the test instead of silently leaving
     * the manager unconnected.
     */
    private fun connectedManager() = BazaarPaymentManager(activity).apply { connect({}, {}, { throw it }) }

    /**
     * If the call resolved instead of rejecting, error is null and this throws, which fails the
     * test.
     */
    private fun Answer.message() = error!!.getString("message")

    @Test
    fun connectRejectsUntilBazaarIsInstalled() {
        start()
        // No store package is installed, so connect rejects with the not-supported text.
        assertEquals(BazaarErrorMapper.mapToUserMessage(BazaarNotSupportedException()), call("BazaarPayment", "connect").message())
    }

    @Test
    fun disconnectAndTeardownCloseTheConnection() {
        startConnected()
        call("BazaarPayment", "disconnect").data!!
        // The token t was never bought, yet the answer is the disconnect text, not the
        // consume-failed one. This shows the connection is checked before ownership.
        assertEquals(disconnected, call("BazaarPayment", "consumeProduct", "purchaseToken" to "t").message())

        call("BazaarPayment", "connect").data!!
        // Destroying the activity also closes the connection that was reopened just above.
        controller.pause().stop().destroy()
        assertEquals(disconnected, call("BazaarPayment", "consumeProduct", "purchaseToken" to "t").message())
    }

    @Test
    fun purchaseNeedsSkuAndPayloadAndRejectsACancel() {
        startConnected()
        // The sku " " is blank, so it is rejected before anything is launched.
        assertEquals("sku الزامی است", call("BazaarPayment", "purchaseProduct", "sku" to " ", "payload" to "p").message())
        // Here the sku is present but the payload is missing, and subscribeProduct applies the
        // same checks.
        assertEquals("payload الزامی است", call("BazaarPayment", "subscribeProduct", "sku" to "gem").message())

        val canceled = call("BazaarPayment", "purchaseProduct", "sku" to "gem", "payload" to "p")
        answerStore(Activity.RESULT_CANCELED, null)
        // A canceled store screen rejects with a code the page can match on, not only a message.
        assertEquals("BAZAAR_PURCHASE_CANCELED", canceled.error!!.getString("code"))
    }

    @Test
    fun paidPurchaseIsOwnedUntilConsumed() {
        startConnected()
        val purchase = call("BazaarPayment", "purchaseProduct", "sku" to "gem", "payload" to "p")
        // RESULT_OK with a purchase token is the only answer that records a purchase.
        answerStore(Activity.RESULT_OK, Intent().putExtra("purchaseToken", "t1").putExtra("orderId", "o1"))
        assertEquals("t1", purchase.data!!.getString("purchaseToken"))
        assertEquals("o1", purchase.data!!.getString("orderId"))

        var owned = emptyList<PurchaseInfo>()
        connectedManager().getPurchasedProducts({ owned = it }, { throw it })
        assertEquals(listOf("t1"), owned.map { it.purchaseToken })

        assertEquals(true, call("BazaarPayment", "consumeProduct", "purchaseToken" to "t1").data!!.getBool("success"))
        // The first consume removed t1 from the owned store, so a second consume of it fails.
        assertEquals(BazaarErrorMapper.mapToUserMessage(ConsumeFailedException()), call("BazaarPayment", "consumeProduct", "purchaseToken" to "t1").message())
        // A missing token is rejected by the plugin before the store is asked.
        assertEquals("purchaseToken الزامی است", call("BazaarPayment", "consumeProduct").message())
    }

    @Test
    fun paidSubscriptionLeavesOutABlankOrderId() {
        startConnected()
        val subscription = call("BazaarPayment", "subscribeProduct", "sku" to "vip", "payload" to "p", "dynamicPriceToken" to "d")
        // No orderId extra is given, so the stub stores an empty order id. The assertions check
        // that the plugin leaves that key out.
        answerStore(Activity.RESULT_OK, Intent().putExtra("purchaseToken", "s1"))
        assertEquals("s1", subscription.data!!.getString("purchaseToken"))
        assertFalse(subscription.data!!.has("orderId"))

        val manager = connectedManager()
        var subscribed = emptyList<PurchaseInfo>()
        manager.getSubscribedProducts({ subscribed = it }, { throw it })
        assertEquals(listOf("s1"), subscribed.map { it.purchaseToken })
        var trial: Boolean? = null
        manager.checkTrialSubscription({ trial = it }, { throw it })
        // Once connected, the stub always reports that no trial is available.
        assertEquals(false, trial)
    }

    @Test
    fun managerQueriesFailThroughTheirCallbacksWhenNotConnected() {
        // This manager is built on the application context and never connected. Each query must
        // then report DisconnectException through its failure callback instead of throwing, which
        // makes three failures.
        val manager = BazaarPaymentManager(RuntimeEnvironment.getApplication())
        val failures = mutableListOf<Throwable>()
        manager.getPurchasedProducts({}, { failures += it })
        manager.getSubscribedProducts({}, { failures += it })
        manager.checkTrialSubscription({}, { failures += it })
        assertEquals(3, failures.count { it is DisconnectException })
    }
}
