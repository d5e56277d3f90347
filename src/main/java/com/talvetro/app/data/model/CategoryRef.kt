/*
 * Pairs a category slug with its name; either field missing on decode becomes an empty string.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryRef(val slug: String = "", val name: String = "")
