/*
 * Renders the search screen and turns opening a post into a push of the viewer route built from
 * the post's Long id.
 */
package com.talvetro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talvetro.app.ui.Routes
import com.talvetro.app.ui.screens.SearchScreen

internal class SearchContent(
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per nav, so SearchScreen gets a stable callback across recompositions.
        val onViewer = remember(nav) { { id: Long -> nav.navigate(Routes.viewer(id)) } }
        SearchScreen(
            onOpenPost = onViewer,
        )
    }
}
