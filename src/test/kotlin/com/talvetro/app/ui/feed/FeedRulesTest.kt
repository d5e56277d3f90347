/*
 * Checks three FeedViewModel rules against FakeSiteApi: which chips come from the category tree,
 * how shuffle passes the cids already seen as exclude and starts over when the pool is exhausted,
 * and that a posts answer arriving after the category changed is dropped. Main is unconfined so
 * work starts at once. CompletableDeferred gates hold chosen posts calls open to force late
 * answers.
 */
package com.talvetro.app.ui.feed

import com.talvetro.app.FakeSiteApi
import com.talvetro.app.data.model.CategoryNode
import com.talvetro.app.data.model.CategoryTree
import com.talvetro.app.data.model.PostPage
import com.talvetro.app.data.model.PostItem
import com.talvetro.app.data.model.ShufflePage
import com.talvetro.app.ok
import com.talvetro.app.repoOver
import kotlinx.coroutines.CompletableDeferred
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
class FeedRulesTest {
    @Before fun main() = Dispatchers.setMain(UnconfinedTestDispatcher())
    @After fun reset() = Dispatchers.resetMain()

    /**
     * Each child gets count 1; the top's count decides whether it gets a chip of its own.
     */
    private fun node(slug: String, count: Int = 1, vararg children: String) =
        CategoryNode(slug, slug.uppercase(), count, children.map { CategoryNode(it, it.uppercase(), 1) })

    private fun chipsFor(vararg tops: CategoryNode): String {
        val api = FakeSiteApi().apply { catTree = CategoryTree(tops.toList()) }
        return FeedViewModel(repoOver(api)).state.value.chips.joinToString(",") { it.name }
    }

    @Test
    fun chipsFollowTheCategoryTree() {
        // Two plain tops get 全部 in front; a single top gets none.
        assertEquals("全部,A,B", chipsFor(node("a"), node("b")))
        assertEquals("A", chipsFor(node("a")))
        // A top with children shows its own chip only when it has posts of its own; then no 全部.
        assertEquals("A,A1,A2,B1,C", chipsFor(node("a", 3, "a1", "a2"), node("b", 0, "b1"), node("c")))
    }

    @Test
    fun shuffleExcludesWhatWasSeenAndStartsOverWhenExhausted() {
        val api = FakeSiteApi()
        // Draws served in order: 1 and 2, then an empty exhausted draw, then 3, then 4.
        val batches = ArrayDeque(listOf(listOf(1L, 2L), emptyList(), listOf(3L), listOf(4L)))
        api.onShuffle = { _ ->
            val cids = batches.removeFirst()
            ShufflePage(cids.map { PostItem(it) }, exhausted = cids.isEmpty(), count = cids.size)
        }
        val vm = FeedViewModel(repoOver(api))
        vm.shuffle()
        vm.shuffle()
        // The second shuffle sent exclude 1,2, got the exhausted draw, and drew again with no
        // exclude; that draw's 3 replaced 1 and 2.
        assertEquals(listOf(3L), vm.state.value.exploreItems.map { it.cid })
        vm.shuffle()
        // The third shuffle excludes only 3, so the seen set was reset when the pool started over.
        assertEquals(listOf("shuffle null", "shuffle 1,2", "shuffle null", "shuffle 3"), api.calls.filter { it.startsWith("shuffle") })
        // A failed draw after an exhausted pool ends as an error.
        api.onShuffle = { ex -> if (ex == null) error("offline") else ShufflePage(exhausted = true) }
        vm.shuffle()
        // The thrown message becomes exploreError, and loading is off.
        assertEquals(false to "offline", vm.state.value.let { it.exploreLoading to it.exploreError })
    }

    @Test
    fun aLateAnswerForTheCategoryLeftIsDropped() {
        // The start's unfiltered page answers after the first chip's page: the chip's posts stay.
        val api = FakeSiteApi()
        // Calls 0 and 2 wait on these gates; every other call answers at once with one post whose
        // cid is its call number.
        val gates = mapOf(0 to CompletableDeferred<PostPage>(), 2 to CompletableDeferred())
        var asked = 0
        api.onPosts = { _, _ ->
            val n = asked++
            ok(gates[n]?.await() ?: PostPage(hasMore = true, items = listOf(PostItem(n.toLong()))))
        }
        val vm = FeedViewModel(repoOver(api))
        // Call 0, the unfiltered start page, is still waiting; selecting a makes call 1, which
        // answers cid 1.
        vm.selectCat("a")
        // Call 0 now answers cid 100, which is dropped because the category has changed.
        gates.getValue(0).complete(PostPage(items = listOf(PostItem(100))))
        assertEquals(listOf(1L), vm.state.value.items.map { it.cid })
        // So is a late next page: it joins no other chip's posts, and the new chip pages on.
        vm.loadMore()
        // Selecting b makes call 3, which answers cid 3.
        vm.selectCat("b")
        // Call 2 answers late; its cid 100 must not join b's posts.
        gates.getValue(2).complete(PostPage(items = listOf(PostItem(100))))
        // loadMore on b is call 4, which appends cid 4.
        vm.loadMore()
        assertEquals(listOf(3L, 4L), vm.state.value.items.map { it.cid })
    }
}
