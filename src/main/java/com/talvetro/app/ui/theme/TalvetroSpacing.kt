package com.talvetro.app.ui.theme

/** Design spacing tokens. */
data class TalvetroSpacing(
    val page: Int = 16,       // page horizontal padding
    val cardGap: Int = 9,     // card gap
    val gridGap: Int = 2,     // grid cell gap
    val topBar: Int = 52,     // top bar
    val tabBar: Int = 56,     // tab bar
    val loadMoreThreshold: Int = 600  // distance before loading more
)
