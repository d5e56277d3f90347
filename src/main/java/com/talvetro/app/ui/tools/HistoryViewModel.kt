/*
 * Exposes the repository's browsing history as a state list for the UI and offers a single action
 * to clear it.
 */
package com.talvetro.app.ui.tools

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvetro.app.data.TalvetroRepository
import com.talvetro.app.data.local.HistoryEntity
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HistoryViewModel(private val repo: TalvetroRepository) : ViewModel() {
    /**
     * Starts empty; collection continues for 5 seconds after the last subscriber leaves, so brief
     * gaps such as rotation don't restart it.
     */
    val items: StateFlow<List<HistoryEntity>> = repo.observeHistory()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun clear() { viewModelScope.launch { repo.clearHistory() } }
}
