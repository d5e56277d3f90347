package com.talvetro.app.ui.theme

import androidx.compose.ui.graphics.Color

object TalvetroColors {
    // ── Surface ──
    val bg           = Color(0xFF05070F)   // deepest background
    val surface      = Color(0xFF0D1120)
    val surface2     = Color(0xFF161B2E)   // elevated surface
    val line         = Color(0x1A22D3EE)   // accent at ~10% alpha
    val lineStrong   = Color(0x4722D3EE)   // accent at ~28% alpha

    // ── Text ──
    val text         = Color(0xFFE8F1FF)   // primary text
    val text2        = Color(0xFF93A7C9)   // secondary text
    val text3        = Color(0xFF5E7093)   // tertiary text

    // ── Accent ──
    val accent       = Color(0xFF22D3EE)
    val accent2      = Color(0xFFA855F7)
    /**
     * Alpha 0x29 is about 16% (41/255).
     */
    val accentSoft   = Color(0x2922D3EE)   // accent glow
    val accent2Soft  = Color(0x29A855F7)   // accent2 glow
    val accentOn     = Color(0xFF05070F)   // foreground on an accent fill
    /** Opacity of the guide overlay drawn over card covers. */
    val watermarkDim = 0.55f

    // ── Semantic ──
    val sold         = Color(0xFFFF2D6F)
    /**
     * Same value as Accent. It is a separate value, so changing one leaves the other alone.
     */
    val onSale       = Color(0xFF22D3EE)

    // ── Skeleton ──
    val skeleton     = Color(0xFF111629)
    val skeletonHi   = Color(0xFF1C2337)

    // ── Tool icon colors (foreground to tinted background) ──
    val toolBlue     = Color(0xFF22D3EE) to Color(0x2622D3EE)
    val toolRose     = Color(0xFFFF2D95) to Color(0x26FF2D95)
    val toolViolet   = Color(0xFFA855F7) to Color(0x26A855F7)
    val toolTeal     = Color(0xFF2DD4BF) to Color(0x262DD4BF)
    val toolAmber    = Color(0xFFFFB020) to Color(0x26FFB020)
    val toolPink     = Color(0xFFF472B6) to Color(0x26F472B6)
}
