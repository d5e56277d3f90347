/*
 * Drives a post viewer screen. It loads one post, chosen by the "cid" saved-state argument, into a
 * single StateFlow of UI state, tracks the shown image index, toggles the favourite status, and
 * saves images to the gallery one at a time or as a batch. All work runs in viewModelScope and
 * writes its results back through _state.update. Loading, errors, download progress and messages
 * all reach the UI through that one flow, and a message stays there until consumeMessage clears
 * it.
 */
package com.talvetro.app.ui.viewer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.talvetro.app.data.TalvetroRepository
import com.talvetro.app.data.model.CoverUrls
import com.talvetro.app.data.model.PostItem
import com.talvetro.app.util.ImageDownloader
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ViewerViewModel(
    app: Application,
    private val repo: TalvetroRepository,
    savedState: SavedStateHandle,
) : AndroidViewModel(app) {

    /**
     * A missing "cid" argument falls back to 0L, so loads and favourite lookups then use id 0.
     */
    private val cid: Long = savedState.get<Long>("cid") ?: 0L

    private val _state = MutableStateFlow(ViewerUiState())
    val state: StateFlow<ViewerUiState> = _state.asStateFlow()

    /**
     * Emits false until the repository's first value, and keeps the upstream alive for 5 seconds
     * after the last subscriber leaves.
     */
    val isFavorite: StateFlow<Boolean> = repo.observeIsFavorite(cid)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * Runs once at construction; calling load again retries after an error.
     */
    init { load() }

    fun load() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            // Exceptions from repo.post become the error text, or the default text when the
            // exception has no message.
            runCatching { repo.post(cid) }
                .onSuccess { d ->
                    _state.update { it.copy(loading = false, detail = d, index = 0) }
                    // A failing recordView is swallowed, so it cannot turn a loaded post into an
                    // error.
                    runCatching { repo.recordView(d) } // 记为"看过"（最近浏览）
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message ?: "加载失败") } }
        }
    }

    /**
     * Out-of-range indices leave state unchanged; with 3 images, setIndex(3) is ignored.
     */
    fun setIndex(i: Int) = _state.update { st ->
        if (i in st.images.indices) st.copy(index = i) else st
    }

    fun toggleFavorite() {
        // Does nothing until a detail has loaded.
        val d = _state.value.detail ?: return
        viewModelScope.launch {
            runCatching {
                // The first image's four sizes become the cover, and the cover is null when the
                // post has no images.
                val item = PostItem(
                    cid = d.cid,
                    title = d.title,
                    state = d.state,
                    tags = d.tags,
                    imageCount = d.images.size,
                    cover = d.images.firstOrNull()?.let {
                        CoverUrls(it.thumb, it.medium, it.large, it.origin)
                    },
                )
                repo.toggleFavorite(item)
            }.onSuccess {
                // The notice reads the stored state after the write (isFavorite may not have caught
                // up yet), and treats a failed read as not favourited.
                val added = runCatching { repo.observeIsFavorite(cid).first() }.getOrDefault(false)
                _state.update { it.copy(message = if (added) "已收藏" else "已取消收藏") }
            }.onFailure { e -> _state.update { it.copy(message = "收藏失败：${e.message ?: "未知错误"}") } }
        }
    }

    /** 保存当前图到系统相册 */
    fun downloadCurrent() {
        val st = _state.value
        val img = st.current ?: return
        if (st.busy) return
        // Prefers the origin URL and falls back to the large one when origin is blank.
        val url = img.origin.ifBlank { img.large }
        if (url.isBlank()) { _state.update { it.copy(message = "这组图没有可下载的原图") }; return }
        // Captured before launch, so paging during the download cannot change the file number or
        // the downloading marker.
        val idx = st.index
        viewModelScope.launch {
            _state.update { it.copy(message = null, downloading = idx) }
            // The file number is 1-based, so index 0 is saved as number 1.
            val r = ImageDownloader.download(getApplication(), url, st.detail?.title ?: "", idx + 1)
            // downloading goes back to -1 after either result.
            _state.update { it.copy(downloading = -1, message = when (r) {
                is ImageDownloader.Result.Ok -> "已保存到相册：${r.fileName}"
                is ImageDownloader.Result.Failed -> r.message
            }) }
        }
    }

    /** 一键保存本组所有图（进度 + 完成汇总） */
    fun downloadAll() {
        val st = _state.value
        val imgs = st.images
        if (imgs.isEmpty() || st.busy) return
        viewModelScope.launch {
            _state.update { it.copy(batchProgress = 0 to imgs.size, message = null) }
            var ok = 0; var failed = 0; var lastErr: String? = null
            // Images download one after another, and each one counts as either ok or failed.
            imgs.forEachIndexed { i, im ->
                val url = im.origin.ifBlank { im.large }
                val r = if (url.isNotBlank())
                    ImageDownloader.download(getApplication(), url, st.detail?.title ?: "", i + 1)
                else ImageDownloader.Result.Failed("无原图地址")
                when (r) {
                    is ImageDownloader.Result.Ok -> ok++
                    is ImageDownloader.Result.Failed -> { failed++; lastErr = r.message }
                }
                // Reports progress after every image; after the second of five it is 2 to 5.
                _state.update { it.copy(batchProgress = (i + 1) to imgs.size) }
            }
            // Summary text: the count when none failed, the last error when none succeeded,
            // otherwise both counts.
            val msg = when {
                failed == 0 -> "已全部保存（${ok} 张）"
                ok == 0 -> "保存失败：${lastErr ?: "未知错误"}"
                else -> "已保存 ${ok} 张，${failed} 张失败"
            }
            // Setting batchProgress to null marks the end of the batch.
            _state.update { it.copy(batchProgress = null, message = msg) }
        }
    }

    fun consumeMessage() = _state.update { it.copy(message = null) }
}
