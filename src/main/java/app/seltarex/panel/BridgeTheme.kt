package app.seltarex.panel

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View

/**
 * One theme for the phone screens. Follows the system's light/dark choice.
 */
class BridgeTheme(context: Context) {
    private val density = context.resources.displayMetrics.density

    /**
     * Infix `and` binds tighter than `==`, so the night bits are masked out first and then
     * compared.
     */
    val dark = context.resources.configuration.uiMode and
        android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
        android.content.res.Configuration.UI_MODE_NIGHT_YES

    /**
     * ARGB literals above Int.MAX_VALUE are Longs. toInt() keeps the bit pattern, giving a
     * negative Int colour.
     */
    val page = if (dark) 0xFF101114.toInt() else 0xFFF3F4F6.toInt()
    val card = if (dark) 0xFF1B1D22.toInt() else 0xFFFFFFFF.toInt()
    val cardStroke = if (dark) 0xFF2A2D34.toInt() else 0xFFE4E6EA.toInt()
    val text = if (dark) 0xFFF1F2F4.toInt() else 0xFF15171A.toInt()
    val muted = if (dark) 0xFF9BA1AB.toInt() else 0xFF5C6370.toInt()

    val accent = 0xFF2F6FED.toInt()            // the panel's accent
    val accentText = if (dark) 0xFF7EA6FF.toInt() else 0xFF2F6FED.toInt()
    val good = 0xFF2E9B57.toInt()
    val wait = 0xFFE0A100.toInt()
    val bad = 0xFFD9534F.toInt()
    val grey = 0xFF8A8F98.toInt()

    /**
     * Truncates rather than rounds. At density 2.625, dp(3) is 7 (7.875) and dp(1) is 2.
     */
    fun dp(v: Int): Int = (v * density).toInt()

    /**
     * Keeps a view clear of the system bars by adding the window insets to the view's original padding.
     * The original padding is captured once, so repeated inset passes don't accumulate.
     */
    fun keepClearOfSystemBars(view: View) {
        // Captured once, before any listener runs, so each pass adds insets to the original
        // padding and not to the last result.
        val (left, top, right, bottom) = listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        view.setOnApplyWindowInsetsListener { v, insets ->
            @Suppress("DEPRECATION")
            v.setPadding(
                left + insets.systemWindowInsetLeft,
                top + insets.systemWindowInsetTop,
                right + insets.systemWindowInsetRight,
                bottom + insets.systemWindowInsetBottom,
            )
            // Returned unconsumed, so child views still receive the insets.
            insets
        }
        // Asks for an inset pass now, rather than waiting for the next dispatch.
        view.requestApplyInsets()
    }

    fun roundRect(color: Int, radiusDp: Int, strokeColor: Int? = null) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radiusDp).toFloat()
        // A 1dp border, added only when a stroke colour is given.
        strokeColor?.let { setStroke(dp(1), it) }
    }

    /** Ripple feedback over [shape] for tappable views. */
    fun pressable(shape: Drawable) = RippleDrawable(
        ColorStateList.valueOf(if (dark) 0x33FFFFFF else 0x22000000), shape, null,
    )

    fun dot(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }
}
