package com.garlevio.payment

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.garlevio.callback.CallbackHandler
import com.stripe.android.PaymentConfiguration

class PaymentBridge internal constructor(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  /**
   * Mapping of PaymentIntent secrets to information relating to checkout processes currently using them.
   */
  private val active = mutableMapOf<String, Checkout>()

  override fun getName() = "PaymentBridge"

  /**
   * Set Stripe configuration.
   * @param json The dictionary to initialize Stripe with.
   */
  @ReactMethod
  fun setStripeConfiguration(json: ReadableMap) {
    // A null key returns early, leaving any earlier Stripe configuration in place.
    val publishableKey = json.getString("publishableKey") ?: return
    PaymentConfiguration.init(reactApplicationContext, publishableKey)
  }

  /**
   * Start a checkout using a PaymentIntent for the given secret.
   * @param paymentIntent The secret of the PaymentIntent to start a checkout with.
   * @param config Dictionary params.
   */
  @ReactMethod
  fun startCheckout(paymentIntent: String, config: ReadableMap) {
    // Without a foreground activity the call is silently ignored and no checkout is registered.
    if (currentActivity == null) return
    // Ending any existing checkout for this secret first means a repeated start replaces it
    // cleanly, rather than overwriting the map entry and never calling end() on the old one.
    endCheckout(paymentIntent)
    active[paymentIntent] = Checkout(
      reactApplicationContext,
      paymentIntent,
      CallbackHandler(config.getMap("createCustomerKey")),
      config.getInt("amount"),
      config.getString("currency")
    )
  }

  /**
   * End a checkout using the given PaymentIntent secret.
   * @param paymentIntent The secret of the PaymentIntent whose checkout we're ending.
   */
  @ReactMethod
  fun endCheckout(paymentIntent: String) {
    // Removing before end() means a checkout is ended at most once, and an unknown secret does
    // nothing.
    active.remove(paymentIntent)?.end()
  }

  /**
   * Present a payment method selector for the PaymentIntent secret.
   * @param paymentIntent The secret of the PaymentIntent whose selector we're presenting.
   */
  @ReactMethod
  fun presentPayment(paymentIntent: String) {
    // Secrets with no active checkout are ignored.
    active[paymentIntent]?.getPaymentSession()?.presentPaymentMethodSelection()
  }

  /**
   * Request payment for a PaymentIntent.
   * @param paymentIntent The secret of the PaymentIntent whose payment we're requesting.
   */
  @ReactMethod
  fun requestPayment(paymentIntent: String) {
    active[paymentIntent]?.requestPayment()
  }
}
