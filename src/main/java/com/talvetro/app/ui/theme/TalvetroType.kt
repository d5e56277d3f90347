package com.talvetro.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Text style tokens read by the screens. */
object TalvetroType {
    val pageTitle = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp)
    val sectionTitle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
    val rowTitle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
    val body = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
    val segment = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
    val caption = TextStyle(fontSize = 12.sp, lineHeight = 17.sp)
    val caption2 = TextStyle(fontSize = 11.sp, lineHeight = 15.sp)
    val statNumber = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp)
    val tabLabel = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.Medium, lineHeight = 13.sp)
    val badge = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, lineHeight = 13.sp)
    val badgeSmall = TextStyle(fontSize = 9.sp, fontWeight = FontWeight.SemiBold, lineHeight = 11.sp)
}
