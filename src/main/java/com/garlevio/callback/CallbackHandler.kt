/*
 * Holds the map's callbackHandlerId, or "missing" when the map or the value is null.
 */
package com.garlevio.callback

import com.facebook.react.bridge.ReadableMap

class CallbackHandler(json: ReadableMap?) {
    val handlerId: String = json?.getString("callbackHandlerId") ?: "missing"
}
