/*
 * Holds one image's size variants and alt text as serializable strings.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty, so decoding succeeds when a key is absent.
 */
@Serializable
data class PostImage(
    val thumb: String = "",
    val medium: String = "",
    val large: String = "",
    val origin: String = "",
    val alt: String = "",
)
