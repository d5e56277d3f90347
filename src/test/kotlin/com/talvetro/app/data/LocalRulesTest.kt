/*
 * Checks two repository rules on an in-memory database. History keeps only the 500 newest views.
 * Toggling a favourite stores a row built from the item, and toggling it again removes the row.
 */
package com.talvetro.app.data

import com.talvetro.app.FakeSiteApi
import com.talvetro.app.data.local.FavoriteEntity
import com.talvetro.app.data.local.HistoryEntity
import com.talvetro.app.data.model.CoverUrls
import com.talvetro.app.data.model.PostDetail
import com.talvetro.app.data.model.PostImage
import com.talvetro.app.data.model.PostItem
import com.talvetro.app.memoryDb
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalRulesTest {
    private val db = memoryDb()
    private val repo = TalvetroRepository(FakeSiteApi(), db)

    @Test
    fun historyKeepsTheLatest500() = runBlocking {
        // viewedAt equals cid, so cid 1 is the oldest view and 500 the newest before the new one.
        for (cid in 1L..500L) db.history().insert(HistoryEntity(cid, "t$cid", "", "unsold", 1, viewedAt = cid))
        repo.recordView(PostDetail(9999, "新看的", images = listOf(PostImage(thumb = "th"))))
        val rows = db.history().observeRecent(limit = 600).first() // the table itself, past the list's cap
        assertEquals(500, rows.size)
        // rows[0] is the new view, so rows come newest first; its thumb is the only image's thumb.
        // viewedAt is copied from the row because it comes from the clock.
        assertEquals(HistoryEntity(9999, "新看的", "th", "unsold", 1, rows[0].viewedAt), rows[0])
        // 501 rows trimmed to 500 drop cid 1, leaving cid 2 as the oldest.
        assertEquals(2L, rows.last().cid) // the oldest view went
    }

    @Test
    fun favouriteToggleAddsThenRemoves() = runBlocking {
        val item = PostItem(7, "鲸落", state = "sold", tags = listOf("白鹭", "江晚"), imageCount = 2, cover = CoverUrls(thumb = "t", origin = "o"))
        repo.toggleFavorite(item)
        val row = repo.observeFavorites().first().single()
        // Tags are stored joined by a comma; favoritedAt is taken from the row because it comes
        // from the clock.
        assertEquals(FavoriteEntity(7, "鲸落", "t", "o", "sold", 2, "白鹭,江晚", row.favoritedAt), row)
        repo.toggleFavorite(item)
        assertFalse(repo.observeIsFavorite(7).first())
    }
}
