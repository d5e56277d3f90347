/*
 * Renders MeScreen and turns each of its actions into a navigation call: switching to the tools
 * tab, pushing favorites, pushing a document route built from a slug and title, or popping back.
 * Whether the back control shows is fixed by canGoBack when the object is built.
 */
package com.talvetro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talvetro.app.ui.Routes

internal class MeScreenContent(
    private val nav: NavHostController,
    private val canGoBack: Boolean,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Switches to the tools tab the way the bottom bar does, so each tab keeps its own stack.
        val onGraphTools = remember(nav) { { nav.openTab("graph_tools") } }
        // Unlike the tools action, this is a plain push onto the current stack.
        val onFavorites = remember(nav) { { nav.navigate("favorites") } }
        val onDoc = remember(nav) { { slug: String, t: String -> nav.navigate(Routes.doc(slug, t)) } }
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        MeScreen(
            onOpenTools = onGraphTools,
            onOpenFavorites = onFavorites,
            onOpenDoc = onDoc,
            showBack = canGoBack,
            onBack = onBack,
        )
    }
}
