/*
 * Supplies Stripe ephemeral keys by asking JavaScript through the callback bridge, with the
 * requested API version as the payload. An error reply is reported to the listener as a failure
 * with code 400. A result map is serialized to a JSON string and passed on as the key.
 */
package com.garlevio.payment

import com.garlevio.callback.CallbackBridge
import com.garlevio.callback.CallbackError
import com.garlevio.callback.CallbackHandler
import com.stripe.android.EphemeralKeyProvider
import com.stripe.android.EphemeralKeyUpdateListener
import org.json.JSONObject

class CallbackKeyProvider(private val callbackHandler: CallbackHandler) : EphemeralKeyProvider {
    override fun createEphemeralKey(
        apiVersion: String,
        keyUpdateListener: EphemeralKeyUpdateListener
    ) {
        CallbackBridge.request(callbackHandler, apiVersion) { error: CallbackError?, result ->
            when {
                // If both error and result are null, the listener hears nothing.
                error != null -> {
                    keyUpdateListener.onKeyUpdateFailure(400, error.message)
                }
                result != null -> {
                    keyUpdateListener.onKeyUpdate(
                        JSONObject(result.toHashMap()).toString()
                    )
                }
            }
        }
    }
}
