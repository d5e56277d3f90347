/*
 * Picks image URLs from cover and post image fields, each by a fixed order of fallbacks, and
 * derives a cover's aspect ratio from the size suffix in its file name.
 */
package com.talvetro.app.ui.screens

import com.talvetro.app.data.model.CoverUrls
import com.talvetro.app.data.model.PostImage

/** 卡片上显示的封面：medium，否则 thumb、large、origin；都为空或没有封面时为 null。 */
val CoverUrls?.imagePath: String?
    get() = this?.let { listOf(it.medium, it.thumb, it.large, it.origin).firstOrNull { url -> url.isNotBlank() } }

/** 文件名里的 `-宽x高.` 尺寸后缀。 */
private val sizeSuffix = Regex("""-(\d+)x(\d+)\.""")

/** 封面宽高比，取自 [imagePath] 的 `-宽x高.` 后缀；没有后缀时为 0f。 */
val CoverUrls?.aspect: Float
    get() {
        // For example, ".../a-800x600.jpg" gives 800 / 600 ≈ 1.33. When several suffixes match,
        // the last one is used. A zero height gives 0f instead of dividing by zero.
        val url = imagePath ?: return 0f
        val (w, h) = sizeSuffix.findAll(url).lastOrNull()?.destructured ?: return 0f
        val height = h.toFloat()
        return if (height > 0f) w.toFloat() / height else 0f
    }

/** 缩略图条用的 URL：thumb，否则 medium、large、origin。 */
fun stripUrl(image: PostImage): String =
    image.thumb.ifBlank { image.medium }.ifBlank { image.large }.ifBlank { image.origin }
