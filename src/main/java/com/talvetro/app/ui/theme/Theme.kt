package com.talvetro.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Material 3 color scheme mapped from the design tokens.
 */
private val TalvetroDarkScheme = darkColorScheme(
    primary = TalvetroColors.accent,
    onPrimary = TalvetroColors.bg,
    secondary = TalvetroColors.accent2,
    onSecondary = TalvetroColors.text,
    background = TalvetroColors.bg,
    onBackground = TalvetroColors.text,
    surface = TalvetroColors.surface,
    onSurface = TalvetroColors.text,
    surfaceVariant = TalvetroColors.surface2,
    onSurfaceVariant = TalvetroColors.text2,
    error = TalvetroColors.sold,
    outline = TalvetroColors.line,
    outlineVariant = TalvetroColors.lineStrong,
)

/**
 * Spacing is provided outside MaterialTheme so content sees both. LocalSpacing's own default is
 * also TalvetroSpacing(), so composables outside this theme get the same values.
 */
@Composable
fun TalvetroTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Always dark: the tokens define a single dark palette, so darkTheme is not used.
    CompositionLocalProvider(LocalSpacing provides TalvetroSpacing()) {
        MaterialTheme(
            colorScheme = TalvetroDarkScheme,
            shapes = TalvetroShapes,
            typography = TalvetroTypography,
            content = content,
        )
    }
}

/** Convenience: express a token Int as Dp for readable call sites. */
@Composable
fun Int.dpFromToken(): Dp {
    // The Int is taken as dp unchanged, so 16 becomes 16.dp; it is turned into pixels only at
    // layout.
    return this.dp
}
