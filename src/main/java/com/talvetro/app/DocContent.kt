/*
 * Shows a document screen for the slug and title carried in the back stack entry, with back
 * popping the navigation stack.
 */
package com.talvetro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talvetro.app.ui.screens.DocScreen

internal class DocContent(
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Absent arguments fall back to empty strings, so DocScreen always receives non-null
        // values.
        val slug = entry.arguments?.getString("slug") ?: ""
        val title = entry.arguments?.getString("title") ?: ""
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        DocScreen(slug, title, onBack)
    }
}
