// A stand-in for the IPTV and speed-test servers, which can't be had here.
package app.iptv

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class StubServer(folder: File) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val address = "http://127.0.0.1:${http.address.port}"
    @Volatile var lastRequest = ""

    init {
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.createContext("/") {
            lastRequest = "${it.requestURI}"
            val body = when {
                it.requestMethod == "POST" -> it.requestBody.readBytes().copyOf(0)
                it.requestURI.path == "/download" -> ByteArray(1 shl 20)
                else -> File(folder, it.requestURI.path).takeIf(File::isFile)?.readBytes()
            }
            it.sendResponseHeaders(if (body == null) 404 else 200, 0)
            body?.let(it.responseBody::write)
            it.close()
        }
        http.start()
    }

    fun stop() = http.stop(0)
}
