package com.garlevio.payment

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.garlevio.callback.CallbackBridge

/**
 * Hands React Native the library's native modules; PaymentBridge's constructor is internal, so the
 * package that creates it lives here.
 */
class PaymentPackage : ReactPackage {
    /**
     * Each call makes new modules; the tests check that the CallbackBridge made here is the one
     * CallbackBridge.instance holds.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PaymentBridge(reactContext), CallbackBridge(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
