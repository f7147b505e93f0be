/*
 * Walks one checkout through PaymentBridge as JavaScript would drive it: set the key, start and
 * load the customer, open the card selector, pick a card, confirm, finish and end the checkout. It
 * then shows the dialog ProgressDialogFactory builds for the Visa brand. Each asynchronous step is
 * followed by an await that pumps the main looper until the expected event or started activity
 * appears, so the calls must keep this order.
 */
package com.garlevio.example

import a.a.a.a.f.ProgressDialogFactory
import a.a.a.a.f.l
import android.widget.ImageView
import com.facebook.react.bridge.JavaOnlyMap
import com.garlevio.stubs.ReactNativeStandIn
import com.garlevio.stubs.StripeApiStandIn
import com.stripe.android.stripe3ds2.R
import com.stripe.android.stripe3ds2.init.ui.StripeUiCustomization
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * One checkout as a React Native app runs it, with JavaScript's part played by [ReactNativeStandIn]
 * and Stripe's API by [StripeApiStandIn]; prints what JavaScript receives. Run:
 * `mvn -q test -Dtest=CheckoutExample`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CheckoutExample {
    @Test
    fun checkout() = ReactNativeStandIn(print = true).use { js ->
        val secret = "pi_example_secret_abc"
        println("React Native gets the modules ${js.modules.keys}")
        js.payment.setStripeConfiguration(JavaOnlyMap.of("publishableKey", "pk_test_example"))
        // The callbackHandlerId names the JavaScript handler that is asked for the customer key,
        // and settleWithKey answers the request this emits.
        js.payment.startCheckout(secret, JavaOnlyMap.of(
            "createCustomerKey", JavaOnlyMap.of("callbackHandlerId", "customerKey"), "amount", 1999, "currency", "usd"
        ))
        js.settleWithKey("cus_example")
        // Loading has ended once the latest didChange payload reports loading false.
        js.await("customer") { (js.last("didChange")["payload"] as Map<*, *>)["loading"] == false }

        js.payment.presentPayment(secret)
        println("Android starts ${js.startedActivity()}")
        js.chooseCard("visa", "4242")

        js.payment.requestPayment(secret)
        // Confirmation runs off the main thread, so this waits until it starts an activity for a
        // result.
        js.await("confirmation") { js.startedActivity() != null }
        println("Android starts ${js.startedActivity()}")
        js.finishStartedActivity()
        // No status was set on StripeApiStandIn, so the PaymentIntent stays unpaid and didFinish
        // reports the declined card.
        js.await("didFinish") { js.events.any { it.first == "didFinish" } }
        js.payment.endCheckout(secret)
        println("Stripe's API stand-in saw:\n  " + StripeApiStandIn.requests.joinToString("\n  "))

        val dialog = ProgressDialogFactory().a(js.activity, l.a(R.drawable.ic_visa, R.string.stripe_3ds2_brand_visa), StripeUiCustomization())
        dialog.show()
        val logo = dialog.findViewById<ImageView>(R.id.brand_logo)
        // isShown holds only after show(), and cancelability is read from the Robolectric shadow.
        println("3DS2 progress dialog: logo visible=${logo.isShown}, description=${logo.contentDescription}, cancelable=${shadowOf(dialog).isCancelable}")
    }
}
