/*
 * Builds a bottom navigation capsule with three equally wide tabs, each an icon over a label, on a
 * translucent rounded background with a faint gloss strip across its top. The layout is created in
 * code when the view is constructed. createTabItem appends each tab's icon and label to parallel
 * lists, which selectTab then walks to colour the chosen tab blue and the others grey. Tapping a
 * tab only gives haptic feedback and reports its index to the listener; the highlight moves only
 * when setCurrentTab is called. Colours follow the system night mode unless forceDark is set, and
 * changing forceDark rebuilds the background and recolours the tabs.
 */
package com.example.networkmonitor.ui.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.jalnono.networkmonitor.android.R

/**
 * Glassmorphism Navigation Bar - Rounded capsule shaped navigation
 */
class GlassNavigationBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private data class NavTab(
        val index: Int,
        val view: View
    )

    /**
     * Remembered so that the forceDark setter can recolour the same tab after a theme change.
     */
    private var selectedIndex = 0
    /**
     * Stays null until setTabSelectedListener is called, so taps before then only produce haptic
     * feedback.
     */
    private var onTabSelectedListener: ((Int) -> Unit)? = null
    private lateinit var capsuleContainer: FrameLayout
    private val navTabs = mutableListOf<NavTab>()
    /**
     * tabIcons and tabTexts are filled in tab order by createTabItem, so position i in each list
     * belongs to tab i, and tabIcons.size is the tab count that selectTab checks against.
     */
    private val tabIcons = mutableListOf<android.widget.ImageView>()
    private val tabTexts = mutableListOf<TextView>()

    init {
        setupLayout()
    }

    /**
     * This runs only when the view is inflated from XML, and it resets the highlight to the first
     * tab at that point.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        // Set default tab after all child views are ready
        selectTab(0)
    }

    private fun setupLayout() {
        // Create pill container with generous width
        capsuleContainer = FrameLayout(context).apply {
            // The width is 92% of the screen width in pixels, truncated. For example, 1080 px
            // gives 993.6, which becomes 993.
            layoutParams = LayoutParams(
                (getScreenWidth() * 0.92).toInt(),
                dpToPx(60)
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = dpToPx(16)
            }
            background = createGlassBackground()
            // The 28dp corner radius is close to half of the 60dp height, which gives the capsule
            // its pill shape. clipToOutline crops the children, including the gloss strip and the
            // ripples, to that shape.
            outlineProvider = RoundedOutlineProvider(dpToPx(28).toFloat())
            clipToOutline = true
            elevation = dpToPx(28).toFloat()
        }

        // Nav items container
        val navItemsContainer = LinearLayout(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.HORIZONTAL
        }

        // Create tabs
        val tabDefinitions = listOf(
            Triple("网络监测", "Monitor", R.drawable.baseline_wifi_24),
            Triple("快速测速", "Speed Test", R.drawable.icon_speedtest),
            Triple("路由管理", "My Router", R.drawable.ic_gateway)
        )

        // Only the first string of each triple is shown as the label; the second element is
        // ignored by the destructuring.
        tabDefinitions.forEachIndexed { index, (title, _, iconRes) ->
            val tabView = createTabItem(index, title, iconRes)
            navItemsContainer.addView(tabView)
            navTabs.add(NavTab(index, tabView))
        }

        // Add silver reflection effect view on top
        val silverHighlight = View(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                dpToPx(22)
            )
            background = createHighlightGradient()
        }

        // Children are drawn in the order they are added, so the gloss strip added second is
        // painted over the tabs.
        capsuleContainer.addView(navItemsContainer)
        capsuleContainer.addView(silverHighlight)
        addView(capsuleContainer)

        // The tabs are coloured here because tabIcons is filled by now; an earlier call would be
        // dropped by the range check in selectTab.
        selectTab(0)
    }

    /**
     * A width of 0 with weight 1 gives every tab an equal share of the row. For example, with
     * three tabs in a 993 px capsule, each tab gets about 331 px.
     */
    private fun createTabItem(index: Int, text: String, iconRes: Int): android.widget.LinearLayout {
        return android.widget.LinearLayout(context).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(
                0,
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                1f
            )
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true

            // 按压水波纹
            val rippleColor = android.content.res.ColorStateList.valueOf(Color.parseColor("#80FFFFFF"))
            // Press feedback is a half-transparent white ripple with no content or mask layer.
            background = android.graphics.drawable.RippleDrawable(rippleColor, null, null)

            // --- Icon ---
            val icon = android.widget.ImageView(context).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    dpToPx(22),
                    dpToPx(22)
                )
                setImageResource(iconRes)
                scaleType = android.widget.ImageView.ScaleType.CENTER_INSIDE
            }

            // --- Text ---
            val label = TextView(context).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dpToPx(4)
                }
                this.text = text
                textSize = 10f
            }

            addView(icon)
            addView(label)

            tabIcons.add(icon)
            tabTexts.add(label)

            // The click does not change the highlight itself. The listener is expected to call
            // setCurrentTab if the tab should appear selected.
            setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                onTabSelectedListener?.invoke(index)
            }
        }
    }

    fun setCurrentTab(index: Int) {
        selectTab(index)
    }

    private fun selectTab(index: Int) {
        // Out-of-range indexes are ignored without changing anything. With three tabs, for
        // example, an index of 3 or -1 leaves the current selection as it is.
        if (index < 0 || index >= tabIcons.size) return
        selectedIndex = index
        for (i in tabIcons.indices) {
            val isSelected = i == index
            val dark = isDarkMode()

            // 根据选中状态和模式着色
            val colorHex = if (isSelected) {
                if (dark) "#0A84FF" else "#0055CC" // 选中蓝色
            } else {
                if (dark) "#9E9EA3" else "#8E8E93" // 未选中灰色
            }
            val color = Color.parseColor(colorHex)

            // SRC_IN replaces the colour of every non-transparent icon pixel with the tint, so the
            // icon keeps its shape but takes the tab's colour.
            tabIcons.getOrNull(i)?.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)
            tabTexts.getOrNull(i)?.setTextColor(color)
        }
    }

    /**
     * Setting the same value again returns early. A real change swaps in a fresh background,
     * recolours the tabs through selectTab, and redraws the view. The isInitialized check skips
     * the background swap if the capsule has not been created yet.
     */
    var forceDark: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (::capsuleContainer.isInitialized) {
                capsuleContainer.background = createGlassBackground()
            }
            selectTab(selectedIndex)
            invalidate()
        }

    /**
     * Each draw call reads isDarkMode again. It fills the rounded rectangle with a colour at alpha
     * 224 of 255, which lets some of the content behind show through, and then strokes an outline
     * using the same bounds and radius.
     */
    private fun createGlassBackground(): Drawable {
        return object : Drawable() {
            override fun draw(canvas: Canvas) {
                val dark = isDarkMode()

                // 组合纯色
                val color = if (dark) {
                    Color.argb(224, 28, 28, 30) // #1C1C1E
                } else {
                    Color.argb(224, 255, 255, 255) // #FFFFFF
                }

                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    setColor(color)
                }
                canvas.drawRoundRect(
                    RectF(bounds),
                    dpToPx(28).toFloat(),
                    dpToPx(28).toFloat(),
                    paint
                )

                // 绘制边框
                paint.style = Paint.Style.STROKE
                // The stroke is at least 2 px wide. At density 1.5, dpToPx(1) gives 1, which is
                // raised to 2; at density 3 it gives 3, which is kept.
                paint.strokeWidth = dpToPx(1).toFloat().coerceAtLeast(2f)
                paint.color = if (dark) {
                    Color.argb(140, 255, 255, 255)
                } else {
                    Color.argb(60, 60, 60, 67) // 微细深灰边框区分背景
                }
                canvas.drawRoundRect(
                    RectF(bounds),
                    dpToPx(28).toFloat(),
                    dpToPx(28).toFloat(),
                    paint
                )
            }

            /**
             * Alpha and colour filter requests are ignored, so this drawable's appearance depends
             * only on the theme and its bounds.
             */
            override fun setAlpha(alpha: Int) {}
            override fun setColorFilter(colorFilter: ColorFilter?) {}
            @Suppress("OVERRIDE_DEPRECATION")
            override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        }
    }

    /**
     * The gloss is a vertical gradient from white at alpha 41 along the top edge down to fully
     * transparent at the bottom of the 22dp strip. It uses the same 28dp corner radius as the
     * capsule.
     */
    private fun createHighlightGradient(): Drawable {
        return object : Drawable() {
            override fun draw(canvas: Canvas) {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)

                val gradient = LinearGradient(
                    bounds.centerX().toFloat(), bounds.top.toFloat(),
                    bounds.centerX().toFloat(), bounds.bottom.toFloat(),
                    intArrayOf(
                        Color.argb(41, 255, 255, 255),   // gloss
                        Color.argb(0, 255, 255, 255)     // fade to transparent
                    ),
                    floatArrayOf(0f, 1f),
                    Shader.TileMode.CLAMP
                )
                paint.shader = gradient

                canvas.drawRoundRect(
                    RectF(bounds),
                    dpToPx(28).toFloat(),
                    dpToPx(28).toFloat(),
                    paint
                )
            }

            override fun setAlpha(alpha: Int) {}
            override fun setColorFilter(colorFilter: ColorFilter?) {}
            @Suppress("OVERRIDE_DEPRECATION")
            override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        }
    }

    /**
     * forceDark takes priority; otherwise the night bits of the current configuration's uiMode
     * decide the theme.
     */
    private fun isDarkMode(): Boolean {
        if (forceDark) return true
        val nightModeFlags = context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES
    }

    private fun getScreenWidth(): Int {
        return context.resources.displayMetrics.widthPixels
    }

    private fun dpToPx(dp: Int): Int {
        // The result is truncated, not rounded. For example, 28dp at density 2.625 is 73.5, which
        // becomes 73 px.
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Only one listener is kept, and each call replaces the previous one.
     */
    fun setTabSelectedListener(listener: (Int) -> Unit) {
        onTabSelectedListener = listener
    }

    // Helper for rounded outline clipping
    private class RoundedOutlineProvider(private val radius: Float) : android.view.ViewOutlineProvider() {
        /**
         * The outline is computed from the view's current width and height, so the rounded clip
         * follows the capsule through layout and resizing.
         */
        override fun getOutline(view: View, outline: android.graphics.Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
    }
}
