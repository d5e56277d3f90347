package com.talvetro.app.ui.theme

import androidx.compose.ui.graphics.Color

object TalvetroColors {
    // ── Surface ──
    val Bg           = Color(0xFF05070F)   // deepest background
    val Surface      = Color(0xFF0D1120)
    val Surface2     = Color(0xFF161B2E)   // elevated surface
    val Line         = Color(0x1A22D3EE)   // accent at ~10% alpha
    val LineStrong   = Color(0x4722D3EE)   // accent at ~28% alpha

    // ── Text ──
    val Text         = Color(0xFFE8F1FF)   // primary text
    val Text2        = Color(0xFF93A7C9)   // secondary text
    val Text3        = Color(0xFF5E7093)   // tertiary text

    // ── Accent ──
    val Accent       = Color(0xFF22D3EE)
    val Accent2      = Color(0xFFA855F7)
    /**
     * Alpha 0x29 is about 16% (41/255).
     */
    val AccentSoft   = Color(0x2922D3EE)   // accent glow
    val Accent2Soft  = Color(0x29A855F7)   // accent2 glow

    // ── Semantic ──
    val Sold         = Color(0xFFFF2D6F)
    /**
     * Same value as Accent. It is a separate value, so changing one leaves the other alone.
     */
    val OnSale       = Color(0xFF22D3EE)

    // ── Skeleton ──
    val Skeleton     = Color(0xFF111629)
    val SkeletonHi   = Color(0xFF1C2337)

    // ── Tool icon colors (foreground to tinted background) ──
    val ToolBlue     = Color(0xFF22D3EE) to Color(0x2622D3EE)
    val ToolRose     = Color(0xFFFF2D95) to Color(0x26FF2D95)
    val ToolViolet   = Color(0xFFA855F7) to Color(0x26A855F7)
    val ToolTeal     = Color(0xFF2DD4BF) to Color(0x262DD4BF)
    val ToolAmber    = Color(0xFFFFB020) to Color(0x26FFB020)
    val ToolPink     = Color(0xFFF472B6) to Color(0x26F472B6)
}
