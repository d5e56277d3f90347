/*
 * Wraps ArtistsScreen as a navigation destination and turns its artist-pick callback into a
 * navigation call on the shared controller.
 */
package com.talvetro.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.talvetro.app.ui.Routes
import com.talvetro.app.ui.screens.ArtistsScreen

/** "artists" destination; tapping an artist opens the tag search for it. */
class ArtistsRoute(private val nav: NavHostController) {

    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // The route is built from the literal "artists" plus the picked artist's name and slug,
        // and navigation only happens when the callback fires.
        ArtistsScreen(
            onPickArtist = { artist ->
                nav.navigate(Routes.searchTagOf("artists", artist.name, artist.slug))
            },
        )
    }
}
