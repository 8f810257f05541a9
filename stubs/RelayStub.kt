// Stand-in for the SIGL relay servers, which can't be had here. One MockWebServer with TLS on
// loopback port 443 serves every relay host by its Host header: the WebSocket wss://HOST/phone,
// POST /present and POST /logout, with the identity proof checked over libsodium (JNA) and Xmd.
// stubs/hosts (-Djdk.net.hosts.file) maps the relay names to loopback; node-9.relay.example is left
// out, an unreachable relay. The trust store written at start is set before the app builds its client.
package stubs

import ai.sigl.duo.SIGLController
import ai.sigl.duo.Xmd
import ai.sigl.duo.hex
import ai.sigl.duo.hexBytes
import com.sun.jna.Library
import com.sun.jna.Native
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Protocol
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import okio.ByteString.Companion.toByteString

object RelayStub {
    @Suppress("FunctionName")
    private interface Sodium : Library {
        fun sodium_init(): Int
        fun crypto_core_ristretto255_from_hash(point: ByteArray, hash: ByteArray): Int
        fun crypto_core_ristretto255_scalar_reduce(scalar: ByteArray, wide: ByteArray)
        fun crypto_core_ristretto255_add(sum: ByteArray, p: ByteArray, q: ByteArray): Int
        fun crypto_scalarmult_ristretto255(product: ByteArray, scalar: ByteArray, point: ByteArray): Int
    }

    private val sodium = Native.load("sodium", Sodium::class.java).also { it.sodium_init() }
    private val random = SecureRandom()
    private val server = MockWebServer()
    private var started = false

    /** Host → pseudonym (hex) → the pseudonym's position on that host. */
    private val positions = ConcurrentHashMap<String, MutableMap<String, ByteArray>>()

    /** "host pseudonym" → the phone sockets open for it. */
    private val phones = ConcurrentHashMap<String, MutableSet<WebSocket>>()

    @Synchronized
    fun start() {
        if (started) return
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("relay.example")
            .addSubjectAlternativeName("*.relay.example")
            .build()
        val trust = File.createTempFile("relay-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("relay", certificate.certificate)
            trust.outputStream().use { store(it, "relay".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "relay")
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        started = true
    }

    @Synchronized
    fun stop() {
        if (started) server.shutdown()
        started = false
    }

    /** The relay logs out every position on [host], pushing [76]. */
    fun logout(host: String) {
        positions[host]?.keys?.toList()?.forEach { move(host, it, null) }
    }

    /** The relay asks each phone with a position on [host] to present it at the relay [sid]. */
    fun forward(host: String, sid: String) {
        positions[host]?.forEach { (pseudonym, position) -> push(host, pseudonym, byteArrayOf(79) + sid.hexBytes() + position) }
    }

    /** The positions that [host] holds now. */
    fun positions(host: String): List<String> = positions[host]?.values?.map(::hex).orEmpty()

    private fun sid(host: String) =
        SIGLController.servers.entries.firstOrNull { it.value == "https://$host/" }?.key?.hexBytes()

    private fun handle(request: RecordedRequest): MockResponse {
        val host = request.getHeader("Host")!!.substringBefore(':')
        val sid = sid(host) ?: return MockResponse().setResponseCode(404)
        val body = request.body.readByteArray()
        return when (request.path) {
            "/phone" -> MockResponse().withWebSocketUpgrade(Phone(host, sid))
            "/present" -> MockResponse().setResponseCode(present(host, sid, body))
            "/logout" -> {
                val (message, pseudonym) = verify(sid, body) ?: return MockResponse().setResponseCode(403)
                if (!(message contentEquals byteArrayOf(76))) return MockResponse().setResponseCode(403)
                move(host, pseudonym, null)
                MockResponse().setResponseCode(200)
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** A gateway of this host becomes the position; one of another relay moves the ball here at a fresh domino. */
    private fun present(host: String, sid: ByteArray, body: ByteArray): Int {
        val (gateway, pseudonym) = verify(sid, body) ?: return 403
        if (gateway.size != 11 || hex(gateway.copyOfRange(0, 6)).uppercase() !in SIGLController.servers) return 403
        val position = if (gateway.copyOfRange(0, 6) contentEquals sid) gateway else sid + ByteArray(5).also(random::nextBytes)
        move(host, pseudonym, position)
        return 201
    }

    private fun move(host: String, pseudonym: String, position: ByteArray?) {
        val here = positions.getOrPut(host) { ConcurrentHashMap() }
        if (position == null) here.remove(pseudonym) else here[pseudonym] = position
        push(host, pseudonym, if (position == null) byteArrayOf(76) else byteArrayOf(68) + position)
    }

    private fun push(host: String, pseudonym: String, frame: ByteArray) {
        phones["$host $pseudonym"]?.forEach { it.send(frame.toByteString()) }
    }

    /** The message and pseudonym (hex) of a proof m ‖ P ‖ R ‖ z valid for relay [sid]: z·H(sid) == R + c·P. */
    fun verify(sid: ByteArray, proof: ByteArray): Pair<ByteArray, String>? {
        val size = proof.size - 96
        if (size < 1) return null
        val message = proof.copyOfRange(0, size)
        val pseudonym = proof.copyOfRange(size, size + 32)
        val commitment = proof.copyOfRange(size + 32, size + 64)
        val response = proof.copyOfRange(size + 64, size + 96)
        val base = ByteArray(32)
        sodium.crypto_core_ristretto255_from_hash(base, Xmd.expand(sid, "SIGL-MINI-ZKP-H2C".toByteArray(), 64))
        val challenge = ByteArray(32)
        sodium.crypto_core_ristretto255_scalar_reduce(
            challenge,
            Xmd.expand(Xmd.framed(listOf(sid, pseudonym, commitment, message)), "SIGL-MINI-ZKP-CHALLENGE".toByteArray(), 64),
        )
        val canonical = ByteArray(32).also { sodium.crypto_core_ristretto255_scalar_reduce(it, response + ByteArray(32)) }
        val left = ByteArray(32)
        val product = ByteArray(32)
        val right = ByteArray(32)
        val valid = canonical contentEquals response &&
            sodium.crypto_scalarmult_ristretto255(left, response, base) == 0 &&
            sodium.crypto_scalarmult_ristretto255(product, challenge, pseudonym) == 0 &&
            sodium.crypto_core_ristretto255_add(right, commitment, product) == 0 &&
            left contentEquals right
        return if (valid) message to hex(pseudonym) else null
    }

    /** wss://HOST/phone: the control proof (65), then [73, 2] → the position or [66], then [73]. */
    private class Phone(val host: String, val sid: ByteArray) : WebSocketListener() {
        private var pseudonym: String? = null

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val frame = bytes.toByteArray()
            val known = pseudonym
            if (known == null) {
                val (message, proven) = verify(sid, frame) ?: return webSocket.cancel()
                if (!(message contentEquals byteArrayOf(65))) return webSocket.cancel()
                pseudonym = proven
                webSocket.send(byteArrayOf(65).toByteString())
            } else if (frame contentEquals byteArrayOf(73, 2)) {
                phones.getOrPut("$host $known") { ConcurrentHashMap.newKeySet() } += webSocket
                val position = positions[host]?.get(known)
                webSocket.send((if (position == null) byteArrayOf(66) else byteArrayOf(68) + position).toByteString())
                webSocket.send(byteArrayOf(73).toByteString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            phones["$host $pseudonym"]?.remove(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            phones["$host $pseudonym"]?.remove(webSocket)
        }
    }
}
