/*
 * Serializable contact record whose fields have defaults, so decoding accepts input that leaves
 * out either key.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ContactInfo(
    val qq: String = "",
    val note: String = ""
)
