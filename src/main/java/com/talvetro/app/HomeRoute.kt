package com.talvetro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talvetro.app.ui.Routes
import com.talvetro.app.ui.screens.HomeScreen

/** "home" — feed screen. Opening an item goes to the viewer; the top-bar
 *  callback opens the search screen for the feed. */
class HomeRoute(private val nav: NavHostController) {

    /**
     * As an AnimatedContentScope extension, this can only be called inside an animated
     * destination's content block.
     */
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Both callbacks push a new back-stack entry, so Back from the viewer or search returns
        // here.
        HomeScreen(
            onOpenPost = { id -> nav.navigate(Routes.viewer(id)) },
            onOpenSearch = {
                nav.navigate(Routes.searchOf("feed"))
            },
        )
    }
}
