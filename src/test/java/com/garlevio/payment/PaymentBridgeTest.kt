/*
 * Drives PaymentBridge and CallbackBridge through ReactNativeStandIn as JavaScript would, then
 * checks the recorded device events, the activity started for a result and the requests
 * StripeApiStandIn saw. The start helper opens a checkout with a customer-key handler. startLoaded
 * also settles that key request and waits until loading ends. Tests that finish a payment must
 * await, because the SDK confirms in the background.
 */
package com.garlevio.payment

import android.app.Activity
import android.graphics.BitmapFactory
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactContext
import com.garlevio.callback.CallbackBridge
import com.garlevio.callback.CallbackHandler
import com.garlevio.stubs.ReactNativeStandIn
import com.garlevio.stubs.StripeApiStandIn
import com.stripe.android.PaymentConfiguration
import com.stripe.android.view.PaymentMethodsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaymentBridgeTest {
    private val js = ReactNativeStandIn()

    /**
     * Closing releases the static mock of Arguments, and Mockito refuses a second static mock of
     * the same class on a thread while one is open.
     */
    @After
    fun tearDown() = js.close()

    private fun payload(name: String) = js.last(name)["payload"]

    private fun change() = payload("didChange") as Map<*, *>

    /**
     * A null handler is still passed under createCustomerKey, and the key request is then sent
     * with handlerId "missing".
     */
    private fun start(secret: String, handler: JavaOnlyMap? = JavaOnlyMap.of("callbackHandlerId", "customerKey")) {
        js.payment.setStripeConfiguration(JavaOnlyMap.of("publishableKey", "pk_test_1"))
        js.payment.startCheckout(secret, JavaOnlyMap.of("createCustomerKey", handler, "amount", 1999, "currency", "usd"))
    }

    private fun startLoaded(secret: String) {
        start(secret)
        js.settleWithKey("cus_1")
        js.await("customer") { change()["loading"] == false }
    }

    @Test
    fun packageHandsReactNativeBothModules() {
        assertEquals(setOf("PaymentBridge", "CallbackBridge"), js.modules.keys)
        assertSame(js.callback, CallbackBridge.instance)
    }

    @Test
    fun configurationSetsTheKeyAndAMapWithoutOneKeepsIt() {
        js.payment.setStripeConfiguration(JavaOnlyMap.of("publishableKey", "pk_test_first"))
        // A map without publishableKey leaves the key that was set earlier in place.
        js.payment.setStripeConfiguration(JavaOnlyMap())
        assertEquals("pk_test_first", PaymentConfiguration.getInstance(js.context).publishableKey)
    }

    @Test
    fun startLoadsTheCustomerWithTheKeyFromJavaScript() {
        start("pi_1_secret_a")
        // Starting emits didChange with loading true, and the key request follows it.
        assertEquals(listOf("didChange", "request"), js.events.map { it.first })
        assertEquals(true, change()["loading"])

        startLoaded("pi_1_secret_a")

        assertEquals(mapOf("loading" to false, "selectedPaymentOption" to null, "isReadyForPayment" to false), change())
        assertTrue("GET /v1/customers/cus_1" in StripeApiStandIn.requests)
    }

    @Test
    fun keyRequestsReachJavaScriptAndItsErrorsFailTheLoad() {
        start("pi_1_secret_a")
        val request = js.last("request")
        assertEquals("customerKey", request["handlerId"])
        assertEquals("2019-10-08", request["payload"])

        // Settling with an error string fails the load, and that string becomes the didFailToLoad
        // payload.
        js.callback.settle(request["requestId"] as Int, "No network", null)
        assertEquals("No network", payload("didFailToLoad"))

        start("pi_2_secret_b", handler = null)
        assertEquals("missing", js.last("request")["handlerId"])
        // Request ids count up by one from each request to the next.
        assertEquals(request["requestId"] as Int + 1, js.last("request")["requestId"])
    }

    @Test
    fun settleCompletesARequestOnceAndIgnoresUnknownIds() {
        val answers = mutableListOf<Any?>()
        CallbackBridge.request(CallbackHandler(null), "payload") { error, result -> answers += error ?: result }
        val id = js.last("request")["requestId"] as Int
        val key = JavaOnlyMap.of("id", "ephkey_1")

        // An id with no pending request is ignored, and a second settle of the same id changes
        // nothing, so the callback runs once, with the key.
        js.callback.settle(id + 1, "Unknown", JavaOnlyMap())
        js.callback.settle(id, null, key)
        js.callback.settle(id, "Settled", JavaOnlyMap())

        assertEquals(listOf(key), answers)
    }

    @Test
    fun startWithoutCurrentActivityIsIgnored() {
        // With no current activity the start does nothing. After resuming, no checkout exists for
        // this secret, so presenting it neither emits events nor starts an activity.
        js.context.onHostDestroy()
        start("pi_1_secret_a")
        js.context.onHostResume(js.activity)
        js.payment.presentPayment("pi_1_secret_a")
        assertEquals(listOf<Any>(), js.events)
        assertNull(js.startedActivity())
    }

    @Test
    fun presentOpensTheSelectorAndAChosenCardIsReportedButNotAResultWithoutData() {
        startLoaded("pi_1_secret_a")
        // A secret with no started checkout opens nothing.
        js.payment.presentPayment("pi_unknown_secret_x")
        assertNull(js.startedActivity())
        js.payment.presentPayment("pi_1_secret_a")
        assertEquals(PaymentMethodsActivity::class.java.name, js.startedActivity())
        val seen = js.events.size
        // A cancelled result with no data emits no event.
        js.context.onActivityResult(js.activity, 6000, Activity.RESULT_CANCELED, null)
        assertEquals(seen, js.events.size)

        js.chooseCard("visa", "4242")

        val option = change()["selectedPaymentOption"] as Map<*, *>
        assertEquals("Visa 4242", option["label"])
        assertEquals(true, change()["isReadyForPayment"])
        // The option image is a Base64 PNG, and finding more than one distinct pixel shows that
        // the icon was drawn rather than left blank.
        val png = Base64.decode(option["image"] as String, Base64.DEFAULT)
        val icon = BitmapFactory.decodeByteArray(png, 0, png.size)
        val pixels = IntArray(icon.width * icon.height).also { icon.getPixels(it, 0, icon.width, 0, 0, icon.width, icon.height) }
        assertTrue(pixels.distinct().size > 1)
    }

    @Test
    fun aRepeatedStartEndsTheFirstCheckout() {
        start("pi_1_secret_a")
        // Starting the same secret again ends the first checkout, so the chosen card produces only
        // one ready-for-payment change.
        startLoaded("pi_1_secret_a")
        js.payment.presentPayment("pi_1_secret_a")
        js.chooseCard("visa", "4242")
        assertEquals(1, js.events.count { it.first == "didChange" && (it.second["payload"] as Map<*, *>)["isReadyForPayment"] == true })
    }

    @Test
    fun requestPaymentConfirmsTheChosenCardAndReportsTheOutcome() {
        // With no status set, StripeApiStandIn answers requires_payment_method with a declined
        // card, which the bridge reports as error. The succeeded and canceled statuses map to
        // success and userCancellation.
        val outcomes = listOf(null to mapOf("status" to "error", "error" to "Your card was declined."),
            "succeeded" to mapOf("status" to "success", "error" to null),
            "canceled" to mapOf("status" to "userCancellation", "error" to null))
        for ((n, outcome) in outcomes.withIndex()) {
            // A new secret for each outcome gives it a separate PaymentIntent, pi_n, the part of
            // the secret before _secret.
            val secret = "pi_${n}_secret_a"
            startLoaded(secret)
            val seen = js.events.size
            js.payment.requestPayment(secret)
            // Requesting payment before a card has been chosen emits nothing.
            assertEquals(seen, js.events.size)
            js.payment.presentPayment(secret)
            val card = js.chooseCard("visa", "4242")
            outcome.first?.let { StripeApiStandIn.setStatus("pi_$n", it) }

            js.payment.requestPayment(secret)
            js.await("relay") { js.startedActivity() != null }
            assertEquals("com.stripe.android.view.PaymentRelayActivity", js.startedActivity())
            // The confirm request must carry the chosen card's id as payment_method.
            assertTrue(StripeApiStandIn.requests.any { it.startsWith("POST /v1/payment_intents/pi_$n/confirm") && "payment_method=${card.id}" in it })
            js.finishStartedActivity()
            js.await("didFinish") { js.events.last().first == "didFinish" }

            assertEquals(outcome.second, payload("didFinish"))
            js.payment.endCheckout(secret)
        }
    }

    @Test
    fun endDetachesTheCheckoutSoLaterResultsReachNothing() {
        startLoaded("pi_1_secret_a")
        js.payment.presentPayment("pi_1_secret_a")
        js.payment.endCheckout("pi_1_secret_a")
        // Ending an unknown secret is a no-op.
        js.payment.endCheckout("pi_unknown_secret_x")
        val seen = js.events.size

        js.chooseCard("visa", "4242")
        js.payment.presentPayment("pi_1_secret_a")

        assertEquals(seen, js.events.size)
        assertNull(js.startedActivity())
        // ReactContext keeps its activity listeners in a private field, and an empty field shows
        // that endCheckout removed the checkout's listener.
        val listeners = ReactContext::class.java.getDeclaredField("mActivityEventListeners").apply { isAccessible = true }
        assertEquals(0, (listeners.get(js.context) as Collection<*>).size)
    }
}
