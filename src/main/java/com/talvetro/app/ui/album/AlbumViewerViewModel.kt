/*
 * Backs an album image viewer that shows the album's details and preloads the current page and one
 * page on each side. open fetches the album detail on the IO dispatcher through the repository,
 * then starts thumbnail loading for every image and full-size decoding around the start index.
 * Compose state maps keyed by image uid hold decoded bitmaps, thumbnails, in-flight flags and
 * per-image error text, so the UI recomposes as each load finishes. Password errors from the
 * repository switch to a password prompt, and submitPassword reopens the same album. clearBitmaps
 * recycles and empties everything, and onCleared calls it.
 */
package com.talvetro.app.ui.album

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvetro.app.data.AlbumRepository
import com.talvetro.app.data.ApiException
import com.talvetro.app.data.model.AlbumDetail
import com.talvetro.app.data.model.AlbumImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 相册大图浏览：元信息 + 当前页 ±1 预取解码。 */
class AlbumViewerViewModel(private val repo: AlbumRepository = AlbumRepository()) : ViewModel() {

    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var detail by mutableStateOf<AlbumDetail?>(null); private set
    var index by mutableIntStateOf(0); private set

    val bitmaps: SnapshotStateMap<String, Bitmap> = mutableStateMapOf()      // uid -> 大图
    val thumbs: SnapshotStateMap<String, Bitmap> = mutableStateMapOf()       // uid -> 缩略图
    /**
     * Marks uids with a full-size load in flight, so repeated page changes don't start duplicate
     * loads for the same image.
     */
    val pending: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    val errors: SnapshotStateMap<String, String> = mutableStateMapOf()

    var needPassword by mutableStateOf(false); private set
    var passwordError by mutableStateOf<String?>(null); private set
    /**
     * Kept so submitPassword can reopen the album without the caller passing the uid again.
     */
    private var currentUid: String = ""

    fun open(uid: String, startIndex: Int, pw: String? = null) {
        currentUid = uid
        loading = true; error = null; needPassword = false; passwordError = null
        // Set before the detail arrives, so it is not range-checked here; only goTo checks bounds.
        index = startIndex
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { repo.album(uid, pw) } }
                .onSuccess {
                    detail = it; loading = false
                    loadThumbs(it.images)          // 列表用缩略图
                    loadAround(startIndex)
                }
                .onFailure {
                    loading = false
                    // A failure that is not an ApiException gives a null code and falls through to
                    // the generic error text.
                    val code = (it as? ApiException)?.code
                    when (code) {
                        "need_password" -> { needPassword = true }
                        "bad_password" -> { needPassword = true; passwordError = "密码不对，请重试" }
                        else -> error = it.message ?: "加载失败"
                    }
                }
        }
    }

    /** 提交访问密码 */
    fun submitPassword(pw: String) { if (pw.isNotBlank()) open(currentUid, index, pw) }

    fun goTo(i: Int) {
        val d = detail ?: return
        // Ignored until the detail has loaded, and for any index outside the image list.
        if (i !in d.images.indices) return
        index = i
        loadAround(i)
    }

    private fun loadAround(center: Int) {
        val d = detail ?: return
        // For center 0 the range is -1..1; -1 fails the indices check, so only images 0 and 1
        // load.
        for (j in (center - 1)..(center + 1)) if (j in d.images.indices) loadImage(d.images[j])
    }

    private fun loadImage(img: AlbumImage) {
        // An image with an earlier error can be retried, since its error entry is removed when a
        // new attempt starts.
        if (bitmaps.containsKey(img.uid) || pending[img.uid] == true) return
        pending[img.uid] = true; errors.remove(img.uid)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { repo.bitmap(img.uid, img.rev, img.v) } }
                .onSuccess { bitmaps[img.uid] = it }
                .onFailure { errors[img.uid] = it.message ?: "解密失败" }
            // Runs after success or failure, so a failed image is fetched again on the next
            // loadAround that covers it.
            pending.remove(img.uid)
        }
    }

    private fun loadThumbs(images: List<AlbumImage>) {
        viewModelScope.launch {
            // Thumbnails load one at a time in one coroutine; a failed thumbnail is skipped, with
            // no error entry recorded.
            for (img in images) {
                if (thumbs.containsKey(img.uid)) continue
                runCatching { withContext(Dispatchers.IO) { repo.thumb(img.uid, img.rev, img.v) } }
                    .onSuccess { thumbs[img.uid] = it }
            }
        }
    }

    fun clearBitmaps() {
        // Bitmaps are recycled before the maps are cleared.
        bitmaps.values.forEach { it.recycle() }; bitmaps.clear()
        thumbs.values.forEach { it.recycle() }; thumbs.clear()
        errors.clear(); pending.clear()
    }

    override fun onCleared() { clearBitmaps(); super.onCleared() }
}
