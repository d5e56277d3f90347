/*
 * Serializable wrapper around a string-to-string map; an absent keys field decodes as an empty
 * map.
 */
package com.talvetro.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AlbumKeys(
    val keys: Map<String, String> = emptyMap(),
)
