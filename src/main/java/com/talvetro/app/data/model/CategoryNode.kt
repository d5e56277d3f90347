/*
 * Recursive category node whose children nest further nodes; any field left out decodes as empty
 * or zero.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryNode(
    val slug: String = "",
    val name: String = "",
    val count: Int = 0,
    val children: List<CategoryNode> = emptyList()
)
