/*
 * Runs the loading and speed-test jobs against a shared StubServer. Each test reads the stub's
 * data files or its recorded last request. The speedTest helper runs a whole speed test and checks
 * how status, error text and loading end up.
 */
package app.iptv

import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A top-level value is created once when the class first loads and is never stopped, so every test
 * shares the same server and its lastRequest.
 */
val stub = StubServer(File("stubs/data"))

class JobsTest {
    private val config = IptvConfig(1, true, 10)

    // JUnit builds a new instance for each test, so the server fields are reset even after
    // speedTestWithoutServerFails clears one.
    init {
        IptvApi.server = stub.address
        SpeedTest.server = stub.address
    }

    @Test fun copiesTheLatestValue() = runBlocking {
        val (source, target) = List(2) { mutableStateOf<IptvConfig?>(null) }
        launch { delay(100); source.value = config }
        copyDelayed(source, target)
        assertEquals(config, target.value)
    }

    @Test fun loadsEachKind() = runBlocking {
        assertEquals(listOf(EpgChannel(1, "News"), EpgChannel(2, "Film")), iptvLoad(0, config))
        assertEquals("/channels/1?limit=7", stub.lastRequest)
        assertEquals(SourceResult("live/1.ts"), iptvLoad(1, SourceRequest(1)))
        // Checks the first category id for each mode, in declaration order: All, Favorites,
        // Recent.
        assertEquals(listOf(1, 3, 5), LoadMode.values().map { (iptvLoad(2, mutableStateOf(it)) as List<IptvCategory>)[0].id })
        assertEquals(DetailResult("News", "Daily"), iptvLoad(3, DetailRequest(1)))
    }

    @Test(expected = IllegalStateException::class)
    fun missingDetailThrows() = runBlocking<Unit> { iptvLoad(3, DetailRequest(9)) }

    @Test fun loadsListWhileNull() = runBlocking {
        // The null list must get loaded with two programmes from the stub data, and the empty list
        // must stay empty.
        val lists = listOf(null, listOf<EpgProgramme>()).map { mutableStateOf(it) }
        lists.forEach { loadListIfMissing(config, it) }
        assertEquals(listOf(2, 0), lists.map { it.value?.size })
    }

    @Test fun measuresDownloadSpeed() = runBlocking {
        var progress = 0.0
        assertTrue(measureDownloadSpeed(SpeedRepository { progress = it }) > 0 && progress > 0)
    }

    // Blocks until the speed test finishes, checks that status ends empty, that the error text
    // equals error and that loading ends false, then returns the final figures.
    private fun speedTest(error: String) = mutableStateOf(TestUiState()).also {
        val (status, errorText) = List(2) { mutableStateOf("") }
        val loading = mutableStateOf(true)
        runBlocking { runSpeedTest(this, status, it, mutableStateOf(0.0), errorText, loading) }
        assertEquals(listOf("", error, false), listOf(status.value, errorText.value, loading.value))
    }.value

    @Test fun speedTestFillsEveryFigure() {
        val (ping, download, upload, server) = speedTest("")
        assertTrue(ping!! >= 0 && download!! > 0 && upload!! > 0 && server!! >= 0)
    }

    @Test fun speedTestWithoutServerFails() {
        // With no speed-test server the run must end with this error text, and loading must still
        // end false.
        SpeedTest.server = null
        speedTest("Test impossible : vérifiez votre connexion Internet.")
    }
}
