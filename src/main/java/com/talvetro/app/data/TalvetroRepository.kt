/*
 * Converts an ApiEnvelope into its data, or into an ApiException when the call failed or returned
 * no data.
 */
package com.talvetro.app.data

import com.talvetro.app.data.local.FavoriteDao
import com.talvetro.app.data.local.FavoriteEntity
import com.talvetro.app.data.local.HistoryDao
import com.talvetro.app.data.local.HistoryEntity
import com.talvetro.app.data.local.TalvetroDatabase
import com.talvetro.app.data.model.ApiEnvelope
import com.talvetro.app.data.model.CategoryTree
import com.talvetro.app.data.model.LatestInfo
import com.talvetro.app.data.model.PostDetail
import com.talvetro.app.data.model.PostItem
import com.talvetro.app.data.model.PostPage
import com.talvetro.app.data.model.ShufflePage
import com.talvetro.app.data.model.SiteMeta
import com.talvetro.app.data.model.SitePage
import com.talvetro.app.data.model.TagPage
import com.talvetro.app.data.remote.TalvetroApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Returns the data of a successful envelope; otherwise throws an ApiException with
 *  the server's code and message, or defaults when they are missing. */
internal fun <T> ApiEnvelope<T>.unwrap(): T {
    // A blank or missing message falls back to the generic failure text.
    if (!ok) throw ApiException(error?.code ?: "unknown", error?.message?.ifBlank { "请求失败" } ?: "请求失败")
    return data ?: throw ApiException("empty", "服务端返回了空数据")
}

class TalvetroRepository(
    private val api: TalvetroApi,
    private val db: TalvetroDatabase,
) {
    private val favDao: FavoriteDao = db.favorites()
    private val hisDao: HistoryDao = db.history()

    // ---- API ----
    suspend fun meta(): SiteMeta = api.meta().unwrap()
    /**
     * Blank filter strings are sent as null, so an empty text field never acts as a filter.
     */
    suspend fun posts(
        page: Int = 1,
        pageSize: Int = 20,
        cat: String? = null,
        tag: String? = null,
        q: String? = null,
        state: String? = null,
        order: String? = null,
    ): PostPage = api.posts(page, pageSize, cat?.ifBlank { null }, tag?.ifBlank { null },
        q?.ifBlank { null }, state?.ifBlank { null }, order?.ifBlank { null }).unwrap()

    suspend fun post(cid: Long): PostDetail = api.post(cid).unwrap()
    suspend fun cats(): CategoryTree = api.cats().unwrap()
    suspend fun tags(page: Int = 1, pageSize: Int = 50, order: String = "count"): TagPage =
        api.tags(page, pageSize, order).unwrap()

    suspend fun latest(since: Long? = null): LatestInfo = api.latest(since).unwrap()

    /**
     * Only the last 500 entries of exclude are sent. An empty list joins to a blank string, so
     * null is passed and the parameter is omitted.
     */
    suspend fun shuffle(count: Int = 24, exclude: List<Long> = emptyList()): ShufflePage {
        // 只发送最近的 500 个已排除 cid，为空时不传
        val ex = exclude.takeLast(500).joinToString(",").ifBlank { null }
        return api.shuffle(count, ex).unwrap()
    }

    suspend fun page(slug: String): SitePage = api.page(slug).unwrap()

    /**
     * Returns null when there are no posts, or when the randomly picked page comes back with no
     * items. The first request asks for one item only to read the total.
     */
    suspend fun randomPost(): PostItem? {
        // 第一页拿 total，再随机页
        val first = posts(page = 1, pageSize = 1)
        if (first.total <= 0) return null
        val pageSize = 20
        // Ceiling division with a page size of 20, e.g. a total of 41 gives 3 pages; this must
        // match the page size passed on the next request.
        val totalPages = ((first.total + pageSize - 1) / pageSize).coerceAtLeast(1)
        val page = (1..totalPages).random()
        val list = posts(page = page, pageSize = pageSize)
        return list.items.randomOrNull()
    }

    // ---- Favorites ----
    fun observeFavorites(): Flow<List<FavoriteEntity>> = favDao.observeAll()
    fun observeIsFavorite(cid: Long): Flow<Boolean> = favDao.observeExists(cid)
    /**
     * A missing cover is stored as empty strings rather than null.
     */
    suspend fun toggleFavorite(item: PostItem) {
        if (favDao.exists(item.cid)) {
            favDao.delete(item.cid)
        } else {
            favDao.insert(
                FavoriteEntity(
                    cid = item.cid,
                    title = item.title,
                    coverThumb = item.cover?.thumb ?: "",
                    coverOrigin = item.cover?.origin ?: "",
                    state = item.state,
                    imageCount = item.imageCount,
                    tagsCsv = item.tags.joinToString(","),
                    favoritedAt = System.currentTimeMillis(),
                )
            )
        }
    }

    // ---- History ----
    fun observeHistory(): Flow<List<HistoryEntity>> = hisDao.observeRecent()
    suspend fun recordView(item: PostItem) {
        hisDao.insert(
            HistoryEntity(
                cid = item.cid,
                title = item.title,
                coverThumb = item.cover?.thumb ?: "",
                state = item.state,
                imageCount = item.imageCount,
                viewedAt = System.currentTimeMillis(),
            )
        )
        hisDao.trim(500)
    }

    suspend fun clearHistory() {
        hisDao.clear()
    }

    /**
     * With no images, the thumb is stored as an empty string and the image count as zero.
     */
    suspend fun recordView(detail: PostDetail) {
        val cover = detail.images.firstOrNull()?.thumb ?: ""
        hisDao.insert(
            HistoryEntity(
                cid = detail.cid,
                title = detail.title,
                coverThumb = cover,
                state = detail.state,
                imageCount = detail.images.size,
                viewedAt = System.currentTimeMillis(),
            )
        )
        // Trimmed to 500 after each insert, the same cap as the PostItem overload.
        hisDao.trim(500)
    }

    fun favoriteCount(): Flow<Int> = observeFavorites().map { it.size }
}
