/*
 * Starts a StubServer on the folder named in the first argument, points both servers at it, prints
 * two loads and a speed-test result, then stops it.
 */
package app.iptv

import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    val stub = StubServer(File(args.getOrElse(0) { "stubs/data" }))
    IptvApi.server = stub.address
    SpeedTest.server = stub.address
    println(iptvLoad(0, IptvConfig(1, true, 10)))
    println(iptvLoad(1, SourceRequest(1)))
    val state = mutableStateOf(TestUiState())
    runSpeedTest(this, mutableStateOf(""), state, mutableStateOf(0.0), mutableStateOf(""), mutableStateOf(true))
    println(state.value)
    stub.stop()
}
