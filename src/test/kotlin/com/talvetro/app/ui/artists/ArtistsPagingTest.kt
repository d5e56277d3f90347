/*
 * Checks how ArtistsViewModel pages through tags. It stops once it holds the reported total or,
 * when the total is 0, at a short or empty page. After a failure it keeps what already loaded and
 * shows the error only if nothing did. The view model loads on creation; with Main unconfined and
 * FakeSiteApi answering at once, its state is final when load reads it.
 */
package com.talvetro.app.ui.artists

import com.talvetro.app.FakeSiteApi
import com.talvetro.app.data.model.ApiEnvelope
import com.talvetro.app.data.model.TagItem
import com.talvetro.app.data.model.TagPage
import com.talvetro.app.ok
import com.talvetro.app.repoOver
import com.talvetro.updater.ApiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ArtistsPagingTest {
    /**
     * An unconfined Main runs viewModelScope work eagerly, so loading finishes inside the
     * constructor.
     */
    @Before fun main() = Dispatchers.setMain(UnconfinedTestDispatcher())
    @After fun reset() = Dispatchers.resetMain()

    /** Loads from a server holding [held] tags that reports [total] and fails on page [failOn]: (pages asked, items, total, error). */
    private fun load(total: Int, held: Int, failOn: Int = 0): List<Any?> {
        val api = FakeSiteApi()
        // Page n serves up to 50 items starting at (n − 1) × 50; held = 70 gives 50 on page 1 and
        // 20 on page 2.
        api.onTags = { page ->
            if (page == failOn) ApiEnvelope(error = ApiError("down", "断网了"))
            else ok(TagPage(page, 50, total, (0 until held).drop((page - 1) * 50).take(50).map { TagItem("t$it") }))
        }
        val s = ArtistsViewModel(repoOver(api)).state.value
        assertEquals(false, s.loading)
        // The call count is the number of tags pages requested.
        return listOf(api.calls.size, s.items.size, s.total, s.error)
    }

    @Test
    fun pagingStopsAtTotalOnAShortOrEmptyPageAndOnFailure() {
        assertEquals(listOf(2, 100, 100, null), load(total = 100, held = 100))
        // Total 0: pages of 50 then 20, and the short page stops paging after two calls; the total
        // then comes from the items.
        assertEquals(listOf(2, 70, 70, null), load(total = 0, held = 70))
        // Pages of 50, 50, then an empty one: three calls.
        assertEquals(listOf(3, 100, 100, null), load(total = 0, held = 100))
        // Pages loaded before a failure stay; the error shows only when nothing loaded.
        assertEquals(listOf(2, 50, 50, null), load(total = 0, held = 200, failOn = 2))
        assertEquals(listOf(1, 0, 0, "断网了"), load(total = 0, held = 200, failOn = 1))
    }
}
