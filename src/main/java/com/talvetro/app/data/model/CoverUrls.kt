/*
 * Serializable set of four sized cover URLs whose defaults let decoding succeed when keys are
 * absent.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CoverUrls(
    val thumb: String = "",
    val medium: String = "",
    val large: String = "",
    val origin: String = ""
)
