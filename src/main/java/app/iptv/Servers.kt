/*
 * Fetches JSON from an IPTV backend and measures network speed against a test server, all over
 * plain HTTP. read fetches a URL on the IO dispatcher and turns any failure into null, and list
 * parses the body as a JSON array and maps each object. IptvApi and ListLoader build URLs from the
 * mutable IptvApi.server, IptvClient takes the server as an argument, and SpeedTest and
 * SpeedRepository use SpeedTest.server. Both server fields must be set before use: an unset
 * IptvApi.server gives null, while an unset SpeedTest.server throws. Download speed comes from
 * probeUntil adding bytes to a shared AtomicLong that SpeedRepository.sample reads every 250 ms.
 */
package app.iptv

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

data class IptvConfig(val id: Int, val hasLimit: Boolean, val limit: Int)
data class SourceRequest(val id: Int)
data class DetailRequest(val id: Int)
enum class LoadMode { All, Favorites, Recent }
data class EpgChannel(val id: Int, val name: String)
data class IptvCategory(val id: Int, val name: String)
data class SourceResult(val url: String)
data class DetailResult(val name: String, val description: String)
data class EpgProgramme(val title: String, val start: String, val end: String)
data class TestUiState(val pingMs: Long? = null, val downloadMbps: Double? = null, val uploadMbps: Double? = null, val serverMs: Long? = null)

/**
 * coerceIn throws IllegalArgumentException when min > max; clamp(15, 0, 10) gives 10.
 */
fun clamp(value: Int, min: Int, max: Int) = value.coerceIn(min, max)

/**
 * runCatching catches every exception, so a bad URL, a refused connection or an error status all
 * give null rather than throwing.
 */
private suspend fun read(url: String) = withContext(Dispatchers.IO) { runCatching { URL(url).readText() }.getOrNull() }

/**
 * Only the fetch is guarded: a body that is not a JSON array throws JSONException, and an element
 * that is not an object throws ClassCastException.
 */
private suspend fun <T> list(url: String, item: (JSONObject) -> T) = read(url)?.let(::JSONArray)?.map { item(it as JSONObject) }

object IptvApi {
    var server: String? = null

    suspend fun loadAll() = categories("all")
    suspend fun loadFavorites() = categories("favorites")
    suspend fun loadRecent() = categories("recent")

    private suspend fun categories(mode: String) =
        server?.let { list("$it/categories/$mode") { IptvCategory(it.getInt("id"), it.getString("name")) } }
}

object IptvClient {
    suspend fun fetchChannels(server: String, id: Int, limit: Int) =
        list("$server/channels/$id?limit=$limit") { EpgChannel(it.getInt("id"), it.getString("name")) }

    suspend fun fetchSource(server: String, id: Int) =
        read("$server/source/$id")?.let(::JSONObject)?.run { SourceResult(getString("url")) }

    suspend fun fetchDetail(server: String, id: Int) =
        read("$server/detail/$id")?.let(::JSONObject)?.run { DetailResult(getString("name"), getString("description")) }
}

object ListLoader {
    /**
     * The server comes from IptvApi.server, not from an argument, so this returns null until that
     * field is set.
     */
    suspend fun load(id: Int, count: Int) = IptvApi.server?.let {
        list("$it/programmes/$id?count=$count") { EpgProgramme(it.getString("title"), it.getString("start"), it.getString("end")) }
    }
}

object SpeedTest {
    var server: String? = null

    /**
     * ping throws NullPointerException when SpeedTest.server is unset, while serverTime returns
     * null when IptvApi.server is unset.
     */
    suspend fun ping() = answerTime(server!!)

    suspend fun serverTime() = IptvApi.server?.let { answerTime(it) }

    /**
     * The time covers connecting and waiting for the status line only, with no body read, and is
     * truncated to whole ms: 12_345_678 ns gives 12.
     */
    private suspend fun answerTime(address: String) = withContext(Dispatchers.IO) {
        val startedAt = System.nanoTime()
        (URL(address).openConnection() as HttpURLConnection).responseCode
        (System.nanoTime() - startedAt) / 1_000_000
    }

    /**
     * Blocks the calling thread, and deadline must come from System.nanoTime. The check runs only
     * between whole downloads, so the loop can overrun by one download. The AtomicLong lets
     * several threads add to the same total.
     */
    fun probeUntil(deadline: Long, total: AtomicLong) {
        while (System.nanoTime() < deadline) total.addAndGet(URL("$server/download").readBytes().size.toLong())
    }

    /**
     * Gives Mbit/s, since bytes * 8 / nanos is bits per ns (Gbit/s) and the extra 1000 scales it:
     * 1_048_576 bytes in 1e9 ns gives about 8.39. Zero nanos gives Infinity or NaN, not an
     * exception.
     */
    fun throughput(bytes: Long, nanos: Long) = bytes * 8_000.0 / nanos
}

class SpeedRepository(private val onProgress: (Double) -> Unit) {
    /**
     * Never returns on its own, so it must run in a coroutine that gets cancelled, and each report
     * is the average since startedAt, not the latest rate.
     */
    suspend fun sample(total: AtomicLong, startedAt: Long) {
        while (true) {
            delay(250)
            onProgress(SpeedTest.throughput(total.get(), System.nanoTime() - startedAt))
        }
    }

    fun upload(): Double {
        val startedAt = System.nanoTime()
        // An unset SpeedTest.server makes the URL "null/upload", which has no protocol and throws
        // MalformedURLException.
        val connection = URL("${SpeedTest.server}/upload").openConnection() as HttpURLConnection
        connection.doOutput = true
        // The fixed length, 10 MiB (10_485_760 bytes), must match exactly what the loop writes,
        // ten 1 MiB chunks, or the stream throws.
        connection.setFixedLengthStreamingMode(10 shl 20)
        val chunk = ByteArray(1 shl 20)
        connection.outputStream.use { out ->
            for (mib in 1..10L) {
                out.write(chunk)
                // After 3 MiB in 0.5 s this reports 3_145_728 * 8000 / 5e8, about 50.33.
                onProgress(SpeedTest.throughput(mib shl 20, System.nanoTime() - startedAt))
            }
        }
        connection.inputStream.close() // throws on an error status
        // This final figure also counts the wait for the response, so it can be lower than the
        // last progress value.
        return SpeedTest.throughput(10L shl 20, System.nanoTime() - startedAt)
    }
}
