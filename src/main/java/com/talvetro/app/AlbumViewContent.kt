/*
 * Renders one album's detail screen by reading the uid and title arguments from the back stack
 * entry and passing them with a back callback that pops the navigation stack.
 */
package com.talvetro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talvetro.app.ui.album.AlbumViewScreen

internal class AlbumViewContent(
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing bundle or argument gives an empty string rather than null.
        val uid = entry.arguments?.getString("uid") ?: ""
        val title = entry.arguments?.getString("title") ?: ""
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        AlbumViewScreen(
            albumUid = uid,
            albumTitle = title,
            onBack = onBack,
        )
    }
}
