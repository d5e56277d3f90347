/*
 * Shows ViewerScreen as a destination whose only callback pops the back stack. Nothing from the
 * back-stack entry is passed to the screen.
 */
package com.talvetro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talvetro.app.ui.screens.ViewerScreen

/** Viewer destination; Back pops the back stack. */
class ViewerRoute(private val nav: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        ViewerScreen(
            onBack = { nav.popBackStack() },
        )
    }
}
