/*
 * Builds two TextViews in code, stacked vertically, and fills them from a UnifiedNativeAd's
 * headline and body when setNativeAd is called. Until then both are empty.
 */
package com.zalrobex.nativeadsbig

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * Shows a native ad: its headline and body.
 */
class TemplateView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val tvHeadline = TextView(context)
    private val tvBody = TextView(context)

    init {
        orientation = VERTICAL
        addView(tvHeadline)
        addView(tvBody)
    }

    fun setNativeAd(nativeAd: UnifiedNativeAd) {
        tvHeadline.text = nativeAd.headline
        tvBody.text = nativeAd.body
    }
}
