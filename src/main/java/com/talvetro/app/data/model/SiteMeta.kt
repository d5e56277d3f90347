/*
 * Carries site-wide metadata, counts and contact details as one serializable value.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes input that lacks a key to empty
 * text, zero counts, an empty list or ContactInfo().
 */
@Serializable
data class SiteMeta(
    val title: String = "",
    val description: String = "",
    val postCount: Int = 0,
    val catCount: Int = 0,
    val tagCount: Int = 0,
    val thumbPatterns: List<String> = emptyList(),
    val contact: ContactInfo = ContactInfo()
)
