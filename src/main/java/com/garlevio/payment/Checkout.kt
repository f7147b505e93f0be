/*
 * Runs one Stripe payment for a given payment intent and reports its progress to JavaScript as
 * device events. Construction starts a customer session whose keys come from JavaScript, creates a
 * prefetching payment session on the current activity, sets the cart total, and registers two
 * activity-result listeners. Selection and loading changes go out as "didChange" and load errors
 * as "didFailToLoad". requestPayment confirms the intent with the chosen method, and the confirm
 * listener then sends "didFinish". end unregisters the listeners and closes both sessions.
 */
package com.garlevio.payment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.util.Base64
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.garlevio.callback.CallbackHandler
import com.stripe.android.ApiResultCallback
import com.stripe.android.CustomerSession
import com.stripe.android.PaymentConfiguration
import com.stripe.android.PaymentIntentResult
import com.stripe.android.PaymentSession
import com.stripe.android.PaymentSessionConfig
import com.stripe.android.PaymentSessionData
import com.stripe.android.Stripe
import com.stripe.android.model.Card
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.StripeIntent
import java.io.ByteArrayOutputStream

class Checkout(
    private val reactApplicationContext: ReactApplicationContext,
    private val paymentIntent: String,
    createCustomerKey: CallbackHandler,
    amount: Int,
    _currency: String?
) {
    /**
     * Assigned in init. The listeners read it only when their callbacks fire.
     */
    private val paymentSession: PaymentSession
    /**
     * Set by requestPayment. Until then the confirm listener's call is skipped through the safe
     * call.
     */
    var stripe: Stripe? = null

    private val paymentSessionListener = object : PaymentSession.PaymentSessionListener {
        // Remembers the last reported loading state, so repeated identical notifications emit
        // nothing.
        private var lastLoading: Boolean = false

        override fun onCommunicatingStateChanged(isCommunicating: Boolean) {
            if (lastLoading == isCommunicating) {
                return
            }
            lastLoading = isCommunicating
            sendDidChangeEvent(paymentSession.paymentSessionData, isCommunicating)
        }

        override fun onError(errorCode: Int, errorMessage: String) {
            sendEvent("didFailToLoad", errorMessage)
        }

        override fun onPaymentSessionDataChanged(data: PaymentSessionData) {
            // Data changes reuse the last known loading flag, because this callback carries none.
            sendDidChangeEvent(data, lastLoading)
        }

        private fun sendDidChangeEvent(data: PaymentSessionData, loading: Boolean) {
            val selectedPaymentOption = makeSelectedPaymentOption(data)

            sendEvent("didChange", mapOf(
                "loading" to lastLoading,
                "selectedPaymentOption" to selectedPaymentOption,
                "isReadyForPayment" to data.isPaymentReadyToCharge
            ))
        }

        // Null when no card payment method is chosen. Example label: brand "visa" with last4 4242
        // gives "Visa 4242".
        private fun makeSelectedPaymentOption(data: PaymentSessionData): Map<String, String>? {
            val card = data.paymentMethod?.card ?: return null
            val brand = Card.asCardBrand(card.brand)
            val label = "$brand ${card.last4}"

            val brandIcon = Card.getBrandIcon(brand)
            val asset = ResourcesCompat.getDrawable(
                    reactApplicationContext.resources,
                    brandIcon,
                    reactApplicationContext.theme
            )

            // If the drawable is missing, the stream stays empty and "image" becomes an empty
            // string. DEFAULT encoding inserts line breaks into longer output.
            val stream = ByteArrayOutputStream()
            asset?.toBitmap()?.compress(Bitmap.CompressFormat.PNG, 100, stream)
            val base64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)

            return mapOf("label" to label, "image" to base64)
        }
    }

    private val paymentSessionConfig = PaymentSessionConfig.Builder()
            // do not require shipping information
            .setShippingInfoRequired(false)
            // hide shipping methods
            .setShippingMethodsRequired(false)
            .build()

    /**
     * Forwards every activity result that carries an intent to the payment session. Results
     * without an intent are dropped.
     */
    private val dataListener = object: ActivityEventListener {
        override fun onActivityResult(
                activity: Activity?,
                requestCode: Int,
                resultCode: Int,
                data: Intent?
        ) {
            if (data != null) {
                paymentSession.handlePaymentData(requestCode, resultCode, data)
            }
        }

        override fun onNewIntent(intent: Intent?) {
        }
    }

    /**
     * Passes every activity result to the Stripe client created by requestPayment, so the client
     * can pick out the confirmation result.
     */
    private val confirmListener = object : ActivityEventListener {
        override fun onNewIntent(intent: Intent?) {
        }

        override fun onActivityResult(
                activity: Activity?,
                requestCode: Int,
                resultCode: Int,
                data: Intent?
        ) {
            stripe?.onPaymentResult(requestCode, data, object : ApiResultCallback<PaymentIntentResult> {
                override fun onSuccess(result: PaymentIntentResult) {
                    val status: String
                    // Canceled maps to userCancellation and Succeeded to success. Every other
                    // status counts as error.
                    when (result.intent.status) {
                        StripeIntent.Status.Canceled -> status = "userCancellation"
                        StripeIntent.Status.Succeeded -> status = "success"
                        else -> status = "error"
                    }
                    // This is null when the intent has no last payment error, so "error" is sent
                    // as null.
                    val lastPaymentError = result.intent.lastPaymentError?.message
                    sendEvent("didFinish", mapOf(
                            "status" to status,
                            "error" to lastPaymentError
                    ))
                }

                // A failure to fetch the result reports error with the exception's localized
                // message.
                override fun onError(e: Exception) {
                    sendEvent("didFinish", mapOf(
                            "status" to "error",
                            "error" to e.localizedMessage
                    ))
                }
            })
        }
    }

    init {
        // The customer session is started before the payment session, which prefetches customer
        // data on init. Keys for it are requested from JavaScript through createCustomerKey.
        CustomerSession.initCustomerSession(
                reactApplicationContext,
                CallbackKeyProvider(createCustomerKey),
                false
        )
        // Throws if no activity is in front when the checkout is built.
        paymentSession = PaymentSession(reactApplicationContext.currentActivity!!)
        // specify whether to prefetch the customer during initialization
        paymentSession.init(paymentSessionListener, paymentSessionConfig, shouldPrefetchCustomer = true)
        // The amount is passed through unchanged as the cart total, only widened to Long.
        paymentSession.setCartTotal(amount.toLong())
        // Both listeners stay registered until end removes them.
        reactApplicationContext.addActivityEventListener(dataListener)
        reactApplicationContext.addActivityEventListener(confirmListener)
    }

    fun getPaymentSession(): PaymentSession {
        return paymentSession
    }

    fun requestPayment() {
        // Returns without sending any event when no payment is ready or no activity is current.
        if (!paymentSession.paymentSessionData.isPaymentReadyToCharge) {
            return
        }

        if (reactApplicationContext.currentActivity == null) {
            return
        }

        // A fresh client is created for each attempt and kept in the field, so the confirm
        // listener can hand it the activity result.
        val stripe = Stripe(
                reactApplicationContext,
                PaymentConfiguration.getInstance(reactApplicationContext).publishableKey
        )
        this.stripe = stripe
        stripe.confirmPayment(
                reactApplicationContext.currentActivity!!,
                ConfirmPaymentIntentParams.createWithPaymentMethodId(
                        paymentSession.paymentSessionData.paymentMethod!!.id!!,
                        paymentIntent
                )
        )
    }

    fun end() {
        // The listeners are removed first, so results arriving later no longer reach the session
        // or the Stripe client.
        reactApplicationContext.removeActivityEventListener(dataListener)
        reactApplicationContext.removeActivityEventListener(confirmListener)
        paymentSession.onCompleted()
        paymentSession.onDestroy()
        CustomerSession.endCustomerSession()
    }

    /**
     * Each event nests its payload beside the payment intent string, so JavaScript can tell which
     * checkout sent it.
     */
    private fun sendEvent(eventName: String, payload: Map<String, Any?>) {
        reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, Arguments.makeNativeMap(
                        mapOf(
                                "paymentIntent" to paymentIntent,
                                "payload" to payload
                        )
                ))
    }

    /**
     * The string form, used by didFailToLoad to send the error message as the payload.
     */
    private fun sendEvent(eventName: String, payload: String) {
        reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, Arguments.makeNativeMap(
                        mapOf(
                                "paymentIntent" to paymentIntent,
                                "payload" to payload
                        )
                ))
    }
}
