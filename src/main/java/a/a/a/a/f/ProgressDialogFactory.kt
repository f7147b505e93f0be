/*
 * Shows a full-screen progress dialog with a brand logo above a spinning progress bar, and the
 * user cannot dismiss it. The factory method only constructs the dialog. All view work waits until
 * onStart: the layout is inflated, the window is stretched to fill the screen, the logo image and
 * its spoken description are taken from the brand, and the bar is tinted from the UI
 * customization.
 */
package a.a.a.a.f

import android.app.ProgressDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.stripe.android.stripe3ds2.R
import com.stripe.android.stripe3ds2.init.ui.UiCustomization
import com.stripe.android.stripe3ds2.utils.CustomizeUtils

class ProgressDialogFactory : l {

    override fun a(
        context: Context,
        brand: l.a,
        uiCustomization: UiCustomization
    ): ProgressDialog {
        return BrandProgressDialog(context, brand, uiCustomization)
    }

    class BrandProgressDialog(
        context: Context,
        val brand: l.a,
        val uiCustomization: UiCustomization
    ) : ProgressDialog(context, R.style.Stripe3DS2FullScreenDialog) {
        /**
         * The dialog is indeterminate because no progress value is ever set, and not cancelable so
         * back presses and outside taps do not close it.
         */
        init {
            isIndeterminate = true
            setCancelable(false)
        }

        override fun onStart() {
            super.onStart()

            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // The views below exist only after this call, so these lookups must stay after
            // setContentView.
            setContentView(R.layout.progress_view_layout)

            findViewById<ImageView>(R.id.brand_logo).run {
                setImageDrawable(ContextCompat.getDrawable(context, brand.b))
                contentDescription = context.getString(brand.c)
                visibility = View.VISIBLE
            }

            val progressBar: ProgressBar = findViewById(R.id.progress_bar)

            CustomizeUtils.applyProgressBarColor(progressBar, uiCustomization)
        }
    }
}
