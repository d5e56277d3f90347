/*
 * Holds the album list screen's state as Compose-observable properties and refreshes it through
 * load, which fetches albums from AlbumRepository on the IO dispatcher.
 */
package com.talvetro.app.ui.album

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.talvetro.app.data.AlbumRepository
import com.talvetro.app.data.model.AlbumItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlbumListViewModel(private val repo: AlbumRepository = AlbumRepository()) : ViewModel() {
    var albums by mutableStateOf<List<AlbumItem>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    /**
     * On failure the previous albums are kept and error is set, with a fallback message when the
     * exception has none; loading is cleared after either outcome.
     */
    fun load() {
        loading = true; error = null
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { repo.albums() } }
                .onSuccess { albums = it }
                .onFailure { error = it.message ?: "加载失败" }
            loading = false
        }
    }
}
