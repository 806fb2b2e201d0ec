/*
 * Runs the docs manual through a local StubServer: the server serves a JSON manual, DocsApi is
 * pointed at it, and a DocsCache rooted in a temporary folder refreshes twice before its cached
 * manual is searched. The cache keeps state between the two refresh calls, so their order matters:
 * the first must report Updated, the second Unchanged. The served manual also carries a block kind
 * the reader does not keep, and the test checks that it is dropped.
 */
package com.garromex.app

import com.garromex.stubs.StubServer
import okio.Path.Companion.toOkioPath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DocsFetchTest {
    @get:Rule val tmp = TemporaryFolder()
    private val server = StubServer()

    /**
     * DocsApi.url is a shared setting that the test changes, so after each test the server is
     * closed and applyHosts is called again with the app's Prefs.
     */
    @After fun stop() { server.close(); applyHosts(Prefs(RuntimeEnvironment.getApplication())) }

    @Test
    fun manualIsFetchedRevalidatedAndSearched() {
        // The "cheats" page is served with two blocks, a paragraph and one of kind "future-kind";
        // the one-block check below shows that the unknown kind is dropped when the page is read.
        server.docs = """{"version":1,"rev":"r1","site":"${server.base}",
            "sections":[{"id":"start","title":"Start","pages":["saves","cheats"]}],
            "pages":[
              {"slug":"saves","title":"Saves","section":"start","keywords":["backup"],
               "blocks":[{"t":"h2","id":"restore","text":"Restoring a backup"},
                         {"t":"p","c":[{"text":"Every save is copied before a write."}]}]},
              {"slug":"cheats","title":"Cheats","section":"start",
               "blocks":[{"t":"p","c":[{"text":"Import a RetroArch file."}]},{"t":"future-kind"}]}],
            "synonyms":{"cheat":["code"]}}"""
        DocsApi.url = "${server.base}/api/docs/v1/docs.json"
        val cache = DocsCache(tmp.root.toOkioPath(), "test")

        val first = cache.refresh()
        assertTrue(first is DocsApi.Refresh.Updated)
        // The second call sends the stored ETag and gets a 304.
        assertTrue(cache.refresh() is DocsApi.Refresh.Unchanged)
        val manual = cache.cached()!!
        assertEquals(1, manual.page("cheats")!!.blocks.size)

        // Only the "saves" page holds both query words, in its heading text "Restoring a backup"
        // and its keyword "backup", so it must rank first.
        val hits = DocsSearch(manual).search("restore backup")
        assertEquals("saves", hits.first().page)
    }
}
