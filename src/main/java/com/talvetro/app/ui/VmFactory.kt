/*
 * Supplies one ViewModelProvider.Factory that builds the app's screen ViewModels, each wired to
 * dependencies held by the TalvetroApp instance taken from the creation extras.
 */
package com.talvetro.app.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.talvetro.app.TalvetroApp
import com.talvetro.app.ui.artists.ArtistsViewModel
import com.talvetro.app.ui.feed.FeedViewModel
import com.talvetro.app.ui.search.SearchViewModel
import com.talvetro.app.ui.tools.FavoritesViewModel
import com.talvetro.app.ui.tools.HistoryViewModel
import com.talvetro.app.ui.tools.ToolsViewModel
import com.talvetro.app.ui.viewer.ViewerViewModel

object VmFactory {
    /** 各 ViewModel 的工厂，依赖取自 Application（key = AndroidViewModelFactory.APPLICATION_KEY）。 */
    val factory: ViewModelProvider.Factory = viewModelFactory {
        initializer { FeedViewModel(app().repository) }
        initializer { SearchViewModel(app().repository, app().prefs) }
        initializer { ArtistsViewModel(app().repository) }
        initializer { FavoritesViewModel(app().repository) }
        initializer { HistoryViewModel(app().repository) }
        initializer { ToolsViewModel(app().repository) }
        // ViewerViewModel is the only one that also gets the Application and a SavedStateHandle
        // built from the same extras, so its owner must supply saved-state extras as well.
        initializer { ViewerViewModel(app(), app().repository, createSavedStateHandle()) }
    }

    /**
     * This throws if the extras lack the Application or if it is not a TalvetroApp.
     */
    private fun CreationExtras.app() =
        this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as TalvetroApp
}
