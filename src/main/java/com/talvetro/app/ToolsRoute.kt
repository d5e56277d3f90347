/*
 * Connects ToolsScreen to navigation and to Android toasts. Tool ids from the screen map to fixed
 * route strings, a random pick opens the viewer for its id, and messages are shown through the
 * Context held by the route.
 */
package com.talvetro.app

import android.content.Context
import android.widget.Toast

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talvetro.app.ui.Routes
import com.talvetro.app.ui.screens.ToolsScreen

/** "tools" — hub that opens the favorites, history and album sub-screens;
 *  status messages are shown as toasts. */
class ToolsRoute(
    private val nav: NavHostController,
    private val ctx: Context,
    private val canGoBack: Boolean,
) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // An id other than "fav", "hist" or "album" matches no branch, so nothing happens for it.
        // showBack follows canGoBack, which is fixed when the route object is created.
        ToolsScreen(
            onOpenTool = { id ->
                when (id) {
                    "fav" -> nav.navigate("favorites")
                    "hist" -> nav.navigate("history")
                    "album" -> nav.navigate("album")
                }
            },
            onOpenRandom = { cid -> nav.navigate(Routes.viewer(cid)) },
            onShowMessage = { msg -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() },
            showBack = canGoBack,
            onBack = { nav.popBackStack() },
        )
    }
}
