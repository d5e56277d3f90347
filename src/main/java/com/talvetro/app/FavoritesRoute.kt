/*
 * Binds FavoritesScreen to the navigation controller. Opening a post pushes the viewer route for
 * its id, and Back pops the current entry.
 */
package com.talvetro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talvetro.app.ui.Routes
import com.talvetro.app.ui.screens.FavoritesScreen

/** "favorites" — sub-screen of the tools hub with a Back button. */
class FavoritesRoute(private val nav: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // showBack is fixed to true here, while ToolsRoute takes it from its canGoBack flag.
        FavoritesScreen(
                    onOpenPost = { id -> nav.navigate(Routes.viewer(id)) },
                    showBack = true,
                    onBack = { nav.popBackStack() },
        )
    }
}
