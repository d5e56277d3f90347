/*
 * Renders the album list destination by wiring AlbumListScreen to the NavHostController: tapping
 * an album pushes the album view route built from its uid and title, and back pops the stack.
 */
package com.talvetro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talvetro.app.data.model.AlbumItem
import com.talvetro.app.ui.Routes
import com.talvetro.app.ui.album.AlbumListScreen

internal class AlbumListContent(
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on nav, so the same lambda survives recompositions until the controller changes.
        val onAlbumClick = remember(nav) {
            { album: AlbumItem ->
                nav.navigate(Routes.albumView(album.uid, album.title))
            }
        }
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        AlbumListScreen(onAlbumClick = onAlbumClick, onBack = onBack)
    }
}
