package com.talvetro.app.ui.search

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.talvetro.app.FakeSiteApi
import com.talvetro.app.data.model.PostItem
import com.talvetro.app.data.model.PostPage
import com.talvetro.app.ok
import com.talvetro.app.repoOver
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SearchRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    @Before fun main() = Dispatchers.setMain(StandardTestDispatcher())
    @After fun reset() = Dispatchers.resetMain()

    private val api = FakeSiteApi()
    private fun newPrefs() = PreferenceDataStoreFactory.create { File(tmp.newFolder(), "s.preferences_pb") }
    private fun newVm(prefs: DataStore<Preferences> = newPrefs()) = SearchViewModel(repoOver(api), prefs)

    @Test
    fun recentSearchesAreNewestFirstUniqueAndAtMostTen() = runTest(timeout = 30.seconds) {
        // A search kept from before, which the page lists from the store. Waiting for it also lets
        // the page's first read of the store finish before it saves: DataStore can drop a save
        // that lands while a collector is still starting.
        val prefs = newPrefs()
        prefs.edit { it[stringPreferencesKey("search_history_json")] = """["k0"]""" }
        val vm = newVm(prefs)
        vm.state.first { it.history == listOf("k0") }
        for (i in 1..12) {
            vm.useKeyword("k$i")
            vm.state.first { it.history.firstOrNull() == "k$i" }
        }
        vm.useKeyword("k5")
        val k = { n: IntProgression -> n.map { "k$it" } }
        assertEquals(listOf("k5") + k(12 downTo 6) + k(4 downTo 3), vm.state.first { it.history[0] == "k5" }.history)
        vm.removeHistory("k12")
        assertEquals(listOf("k5") + k(11 downTo 6) + k(4 downTo 3), vm.state.first { "k12" !in it.history }.history)
        vm.clearHistory()
        vm.state.first { it.history.isEmpty() }
    }

    @Test
    fun answersForAnOldQueryOrTagAreDropped() = runTest {
        val gates = mapOf("a" to CompletableDeferred<Unit>(), "linwu" to CompletableDeferred())
        api.onPosts = { q, tag ->
            gates[tag ?: q]?.await()
            ok(PostPage(total = 1, items = listOf(PostItem(1, title = tag ?: q!!))))
        }
        val vm = newVm()
        vm.onQueryChange("a")
        advanceTimeBy(400) // the search for "a" waits at its gate
        vm.onQueryChange("b")
        gates.getValue("a").complete(Unit)
        runCurrent()
        assertEquals(emptyList<PostItem>(), vm.state.value.results)
        advanceUntilIdle()
        assertEquals(listOf("b"), vm.state.value.results.map { it.title })
        vm.useTag("b", "b-tag") // the words already searched, now locked to a tag: searched again
        advanceUntilIdle()
        assertEquals(listOf("b-tag"), vm.state.value.results.map { it.title })

        vm.useTag("林雾", "linwu")
        advanceTimeBy(400)
        vm.useKeyword("林雾") // same words, no longer locked to the tag: the tag's late answer is dropped
        gates.getValue("linwu").complete(Unit)
        advanceUntilIdle()
        assertEquals(listOf("林雾"), vm.state.value.results.map { it.title })
    }

    @Test
    fun aNextPageForAnOldQueryLeavesTheNewOneFreeToPage() = runTest {
        val page2 = CompletableDeferred<Unit>()
        var asked = 0
        api.onPosts = { q, _ ->
            if (q == "a" && asked++ == 1) page2.await()
            ok(PostPage(total = 9, hasMore = true, items = listOf(PostItem(1, title = q!!))))
        }
        val vm = newVm()
        vm.onQueryChange("a")
        advanceUntilIdle()
        vm.loadMore() // page 2 of "a" waits
        runCurrent()
        vm.onQueryChange("b")
        advanceUntilIdle()
        page2.complete(Unit)
        advanceUntilIdle()
        vm.loadMore()
        advanceUntilIdle()
        assertEquals(listOf("b", "b"), vm.state.value.results.map { it.title })
    }
}
