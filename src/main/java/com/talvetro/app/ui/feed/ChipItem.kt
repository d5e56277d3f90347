/*
 * Holds one chip's slug and name for the feed state's chip list.
 */
package com.talvetro.app.ui.feed

data class ChipItem(
    val slug: String,
    val name: String,
)
