/*
 * Lets native code ask JavaScript for a value and receive the answer asynchronously. request
 * stores the completion in the shared inflight map under a new id, then emits a "request" event
 * with the handler id, request id and payload. JavaScript later calls settle with that id, which
 * removes the completion and invokes it once. The companion state is shared by the whole process
 * and emits through the most recently constructed bridge.
 */
package com.garlevio.callback

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class CallbackBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    companion object {
        private var counter: Int = 0
        val inflight: MutableMap<Int, (CallbackError?, ReadableMap?) -> Unit> = mutableMapOf()
        var instance: CallbackBridge? = null

        fun request(
            handler: CallbackHandler,
            with: Any,
            completion: (CallbackError?, ReadableMap?) -> Unit
        ) {
            // Ids start at 1 and rise by one per call. The completion is stored before the emit,
            // so an immediate settle still finds it.
            counter++
            inflight[counter] = completion
            // If no bridge has been constructed yet, nothing is emitted and the completion simply
            // waits in inflight.
            instance?.reactApplicationContext
                ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                ?.emit(
                    "request",
                    Arguments.makeNativeMap(
                        mapOf(
                            "handlerId" to handler.handlerId,
                            "requestId" to counter,
                            "payload" to with
                        )
                    )
                )
        }
    }

    override fun getName(): String {
        return "CallbackBridge"
    }

    @ReactMethod
    fun settle(requestId: Int, err: String?, result: ReadableMap?) {
        // remove returns null for an unknown or already settled id, so a repeated settle does
        // nothing. A non-null err takes precedence over result.
        inflight.remove(requestId)?.let { function ->
            if (err != null) {
                function.invoke(
                    CallbackError(err),
                    null
                )
            } else {
                function.invoke(
                    null,
                    result
                )
            }
        }
    }

    init {
        // Each new bridge replaces the shared instance that request emits through.
        instance = this
    }
}
