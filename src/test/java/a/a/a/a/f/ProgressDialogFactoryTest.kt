/*
 * Checks the dialog ProgressDialogFactory builds for a Visa brand. It must not be cancelable, must
 * be indeterminate and must fill the screen once shown. Its logo and description must come from
 * l.a, and its progress bar must be tinted with the customization's accent colour.
 */
package a.a.a.a.f

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.ProgressBar
import com.stripe.android.stripe3ds2.R
import com.stripe.android.stripe3ds2.init.ui.StripeUiCustomization
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProgressDialogFactoryTest {
    @Test
    fun showsTheBrandFullScreenWithTheBarInTheAccentColour() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val customization = StripeUiCustomization().apply { setAccentColor("#FF336699") }

        val dialog = ProgressDialogFactory().a(activity, l.a(R.drawable.ic_visa, R.string.stripe_3ds2_brand_visa), customization)

        // Cancelability and indeterminacy are checked before show(), while the window size and the
        // views are read only after it.
        assertFalse(shadowOf(dialog).isCancelable)
        assertTrue(dialog.isIndeterminate)
        dialog.show()
        assertEquals(MATCH_PARENT, dialog.window!!.attributes.width)
        assertEquals(MATCH_PARENT, dialog.window!!.attributes.height)
        val logo = dialog.findViewById<ImageView>(R.id.brand_logo)
        assertEquals(View.VISIBLE, logo.visibility)
        // The shadow records which resource id the drawable came from, which ties it to l.a's b.
        assertEquals(R.drawable.ic_visa, shadowOf(logo.drawable).createdFromResId)
        assertEquals(activity.getString(R.string.stripe_3ds2_brand_visa), logo.contentDescription)
        val bar = dialog.findViewById<ProgressBar>(R.id.progress_bar)
        // The accent string is ARGB, so parseColor gives the exact int the tint list must hold.
        assertEquals(Color.parseColor("#FF336699"), bar.indeterminateTintList!!.defaultColor)
    }
}
