/*
 * Holds the tools tab's state: the random-pick flow and whether the album server is reachable. The
 * reachability flag starts true and is overwritten once, by a check that runs when the ViewModel
 * is created. rollRandom moves the random flow to Loading, then to Idle (handing the picked post's
 * cid to onPick) or to Failed. clearRandomError and setMessage write to the same flow.
 */
package com.talvetro.app.ui.tools

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvetro.app.data.AlbumRepository
import com.talvetro.app.data.TalvetroRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 工具 tab 的状态：随手打开一套 */
class ToolsViewModel(private val repo: TalvetroRepository) : ViewModel() {

    private val _random = MutableStateFlow<RandomState>(RandomState.Idle)
    val random: StateFlow<RandomState> = _random.asStateFlow()

    /** 图组服务器此刻在不在线 */
    var albumReachable by mutableStateOf(true)
        private set

    init {
        viewModelScope.launch {
            // The check runs on the IO dispatcher, and its result is assigned back in
            // viewModelScope.
            albumReachable = withContext(Dispatchers.IO) { AlbumRepository().albumServerOk() }
        }
    }

    fun rollRandom(onPick: (Long) -> Unit) {
        // Repeated taps while a pick is in flight are ignored, so only one randomPost call runs at
        // a time.
        if (_random.value is RandomState.Loading) return
        _random.value = RandomState.Loading
        viewModelScope.launch {
            // A null post and a thrown error both end in Failed; on success the state returns to
            // Idle before onPick runs.
            runCatching { repo.randomPost() }
                .onSuccess { p ->
                    if (p == null) _random.value = RandomState.Failed("没有可用的图组")
                    else { _random.value = RandomState.Idle; onPick(p.cid) }
                }
                .onFailure { _random.value = RandomState.Failed(it.message ?: "打不开") }
        }
    }

    fun clearRandomError() {
        // Only a Failed state is reset, so an in-flight Loading is left alone.
        if (_random.value is RandomState.Failed) _random.value = RandomState.Idle
    }

    /** 把一条消息当作 Failed 状态亮一下 */
    fun setMessage(msg: String) { _random.update { RandomState.Failed(msg) } }
}
