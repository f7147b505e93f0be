package a.a.a.a.f

import android.app.ProgressDialog
import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.stripe.android.stripe3ds2.init.ui.UiCustomization

/**
 * Makes the progress dialog shown while 3DS2 work runs, branded for the card's network.
 */
interface l {
    /**
     * The brand comes as resource ids, so the drawable and its description are resolved through
     * this context.
     */
    fun a(context: Context, brand: a, uiCustomization: UiCustomization): ProgressDialog

    /**
     * A brand's logo: b is its drawable resource id and c the string resource id that describes it.
     */
    class a(@DrawableRes val b: Int, @StringRes val c: Int)
}
