package com.talvetro.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

// Material 3 baseline typography; the platform default sans is used.
val TalvetroTypography = Typography()

/** Shape scale mapped from the token radii (6 / 8 / 11 / 14 / 20). */
val TalvetroShapes = Shapes(
    extraSmall = TalvetroShape.badge,
    small = TalvetroShape.thumb,
    medium = TalvetroShape.field,
    large = TalvetroShape.card,
    extraLarge = RoundedCornerShape(20.dp),
)

/** Spacing tokens as a CompositionLocal so screens resolve them by name. */
val LocalSpacing: ProvidableCompositionLocal<TalvetroSpacing> = staticCompositionLocalOf { TalvetroSpacing() }
