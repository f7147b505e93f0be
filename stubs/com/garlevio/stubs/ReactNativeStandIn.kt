package com.garlevio.stubs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.garlevio.callback.CallbackBridge
import com.garlevio.payment.PaymentBridge
import com.garlevio.payment.PaymentPackage
import com.stripe.android.model.PaymentMethod
import com.stripe.android.view.PaymentMethodsActivityStarter
import org.json.JSONObject
import org.mockito.ArgumentMatchers.anyMap
import org.mockito.Mockito.RETURNS_DEEP_STUBS
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for React Native's part, whose JavaScript runtime and JNI maps cannot run on the JVM: a
 * real ReactApplicationContext with a Robolectric activity made current, the modules from the React
 * package, a JavaScript side that records (and, asked to, prints) each device event, and activity
 * results handed to the context as Android does. Stripe's API is [StripeApiStandIn]. Make it on the
 * thread that makes the calls.
 */
class ReactNativeStandIn(private val print: Boolean = false) : AutoCloseable {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val context = ReactApplicationContext(activity.application)
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    private val arguments = mockStatic(Arguments::class.java)
    // A native map needs React Native's JNI library: its plain values go to the emit that follows.
    private var nativeMap: Map<String, Any?>? = null
    val modules = PaymentPackage().createNativeModules(context).associateBy { it.name }
    val payment = modules["PaymentBridge"] as PaymentBridge
    val callback = modules["CallbackBridge"] as CallbackBridge

    init {
        StripeApiStandIn.reset()
        arguments.`when`<WritableNativeMap> { Arguments.makeNativeMap(anyMap<String, Any>()) }.thenAnswer {
            nativeMap = it.getArgument(0)
            null
        }
        val catalyst = mock(CatalystInstance::class.java, RETURNS_DEEP_STUBS)
        // This emitter ignores the map it is passed and takes the kept values, so an emit of a map
        // not made by makeNativeMap throws.
        `when`(catalyst.getJSModule(RCTDeviceEventEmitter::class.java)).thenReturn(RCTDeviceEventEmitter { name, _ ->
            val payload = nativeMap!!.also { nativeMap = null }
            events += name to payload
            if (print) println("JS received $name: ${payload.toString().replace(Regex("(?<==)[A-Za-z0-9+/=\\n]{60,}"), "<base64>")}")
        })
        context.initializeWithInstance(catalyst)
        context.onHostResume(activity)
    }

    /** The payload of the last event of that name. */
    fun last(name: String) = events.last { it.first == name }.second

    /** The class of the activity that was started for a result and not yet answered. */
    fun startedActivity() = shadowOf(activity).peekNextStartedActivityForResult()?.intent?.component?.className

    /** Runs Android's main thread until [done] holds, while the SDK works in the background. */
    fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what; JavaScript received $events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** JavaScript's answer to the last `request`: an ephemeral key for the customer. */
    fun settleWithKey(customerId: String) {
        val now = System.currentTimeMillis() / 1000
        val key = JavaOnlyMap.of(
            "id", "ephkey_$customerId", "object", "ephemeral_key", "secret", "ek_test_$customerId",
            "created", now, "expires", now + 3600, "livemode", false,
            "associated_objects", listOf(mapOf("id" to customerId, "type" to "customer"))
        )
        callback.settle(last("request")["requestId"] as Int, null, key)
    }

    /** Android's answer to the activity last started for a result: RESULT_OK with [extras], else its own. */
    fun finishStartedActivity(extras: Bundle? = null) {
        val started = shadowOf(activity).nextStartedActivityForResult
        val data = Intent().putExtras(extras ?: started.intent.extras!!)
        context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, data)
    }

    /** The payment-method selector's answer: the user chose a card. */
    fun chooseCard(brand: String, last4: String): PaymentMethod {
        val card = PaymentMethod.fromJson(JSONObject(mapOf(
            "id" to "pm_${brand}_$last4", "object" to "payment_method", "type" to "card", "livemode" to false,
            "card" to mapOf("brand" to brand, "last4" to last4, "exp_month" to 12, "exp_year" to 2030)
        )))!!
        // The selector's own result, whose constructor the SDK keeps internal.
        val result = PaymentMethodsActivityStarter.Result::class.java
            .getConstructor(PaymentMethod::class.java, Boolean::class.java).newInstance(card, false)
        finishStartedActivity(result.toBundle())
        return card
    }

    override fun close() = arguments.close()
}
