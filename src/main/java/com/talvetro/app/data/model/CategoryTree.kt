/*
 * Wraps the root category nodes of a tree; absent items decode as an empty list.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryTree(val items: List<CategoryNode> = emptyList())
