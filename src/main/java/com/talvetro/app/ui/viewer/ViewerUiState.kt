/*
 * An immutable snapshot of the viewer screen, whose getters derive the image list, current image
 * and busy flag from detail and index.
 */
package com.talvetro.app.ui.viewer

import com.talvetro.app.data.model.PostDetail
import com.talvetro.app.data.model.PostImage

data class ViewerUiState(
    val detail: PostDetail? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val index: Int = 0,
    val downloading: Int = -1,     // 当前这张在拉（-1 = 没在忙）
    val batchProgress: Pair<Int, Int>? = null,
    val message: String? = null,   // 弹条消息
) {
    val images: List<PostImage> get() = detail?.images.orEmpty()
    val isSold get() = detail?.isSold == true
    /**
     * With no detail or an out-of-range index, this gives null rather than throwing.
     */
    val current: PostImage? get() = images.getOrNull(index)
    /**
     * Busy while a single download (index ≥ 0) or a batch is running.
     */
    val busy get() = downloading >= 0 || batchProgress != null
}
