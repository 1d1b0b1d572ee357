// Stand-in for the launcher's update server (the backend's /api/launcher endpoints), which cannot
// be had here. It serves one APK file on this machine's loopback: /api/launcher/latest describes
// the file as it was when the server started, as a published release does, and
// /api/launcher/download sends the file as it is now.
package net.dradelor.launcher.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class UpdateServerStandIn(private val apk: File, version: String) : AutoCloseable {
    private val latest = JSONObject()
        .put("version", version)
        .put("download_url", "/api/launcher/download")
        .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
        .put("size_bytes", apk.length())
        .toString()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("localhost"), 0), 0).apply {
        createContext("/api/launcher/latest") { it.send(latest.toByteArray()) }
        createContext("/api/launcher/download") { it.send(apk.readBytes()) }
        start()
    }

    /** The backend URL the updater is given. */
    val url = "http://localhost:${server.address.port}"

    private fun HttpExchange.send(body: ByteArray) {
        sendResponseHeaders(200, body.size.toLong())
        responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
