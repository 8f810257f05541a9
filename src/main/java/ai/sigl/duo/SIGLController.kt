package ai.sigl.duo

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Coordinateur exécuté hors du thread UI.
 *
 * Ce coordinateur maintient les WebSockets des serveurs et n’accepte une transition qu’après la
 * confirmation WebSocket correspondante.
 */
internal class SIGLController(
    context: Context,
    private val load: (String) -> Unit,
    private val failed: (Throwable) -> Unit,
) {
    private class Channel {
        lateinit var socket: WebSocket
        val ready = CountDownLatch(1)

        @Volatile
        var authenticated = false

        var domino: ByteArray? = null
        var error: Throwable? = null
    }

    private val preferences: SharedPreferences = context.getSharedPreferences("duo-ball", Context.MODE_PRIVATE)
    private val identity = MiniZkp(context)
    /**
     * A read timeout of 0 disables it, so an idle WebSocket is not dropped while it waits for
     * frames.
     */
    private val http = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
    // Confine l’état et l’ordre des messages réseau, afin d’appliquer chaque frame une seule
    // fois, dans l’ordre émis, sans bloquer le thread UI ni créer de reconnexion concurrente.
    // Après close(), les callbacks des sockets annulées sont ignorés au lieu d’être rejetés.
    private val worker = ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())
    private val channels = mutableMapOf<String, Channel>()

    private var own: ByteArray = ByteArray(0)
    private var ownServer = ""
    private var moving = false
    private var receiving = false
    private var waitingForReceiveScan = false
    private var started = false
    /**
     * With the default "{}", optString returns "" for server and device, and "" fails valid().
     */
    private var ball: JSONObject = JSONObject(preferences.getString("position", "{}")!!)

    /** Exécute un événement asynchrone et signale tout rejet réseau ou protocolaire à l’UI. */
    private fun perform(action: () -> Unit) =
        worker.execute {
            // Only moving and receiving are reset, so a failed step never leaves later calls
            // blocked. waitingForReceiveScan and started keep their values.
            try {
                action()
            } catch (error: Throwable) {
                moving = false
                receiving = false
                failed(error)
            }
        }

    /** Réagit à un domino observé par la boule. */
    fun domino(url: String, bytes: ByteArray, personal: Boolean) = perform {
        require(valid(url) && destination(bytes) == url)
        own = bytes
        ownServer = url

        if (personal) {
            val channel = channels[url]
            if (channel != null && channel.domino?.contentEquals(bytes) == true) {
                ball.put("device", "phone")
                save()
            }
            return@perform
        }

        // Une réception en cours ou préparée consomme ce contenu sans initialiser A.
        if (waitingForReceiveScan) return@perform
        if (receiving) {
            receiving = false
            present(bytes, url)
            return@perform
        }

        // On the first non-personal domino, a saved "screen" assignment on a valid server is
        // reconnected. If that server sent a domino during the handshake, it is accepted instead
        // of presenting the scanned one. started is set only once this step has succeeded, so a
        // failed step is tried again on the next domino.
        if (!started) {
            val currentServer = ball.optString("server")
            if (ball.optString("device") == "screen" && valid(currentServer)) {
                val domino = connect(currentServer).domino
                if (domino != null) {
                    accept(domino, currentServer)
                    started = true
                    return@perform
                }
            }
            present(bytes, url)
            started = true
        } else if (!moving && ball.optString("device") == "phone") {
            present(bytes, url)
        }
    }

    /** Demande à la boule locale de réémettre son domino dans son existence actuelle. */
    fun prepareReceive() = perform {
        if (moving || !valid(ownServer)) return@perform
        waitingForReceiveScan = true
        load(ownServer)
    }

    /** Réveille l’écran local s’il est actuellement hors existence. */
    fun recall() = perform {
        // && binds tighter than ||. The call returns if moving, or if the device is "phone" with
        // no receive pending, or if own is not 11 bytes, or if ownServer is not valid.
        if (moving || ball.optString("device") == "phone" && !waitingForReceiveScan ||
            own.size != 11 || !valid(ownServer)
        ) return@perform
        waitingForReceiveScan = false
        present(own, ownServer)
    }

    /** Traite un QR déjà filtré par son format, avec le serveur de sa caméra. */
    fun scan(bytes: ByteArray, sending: Boolean, source: String) = perform {
        if (moving) return@perform
        require(destination(bytes) != null && valid(source))
        waitingForReceiveScan = false
        moving = true
        if (sending) present(bytes, source)
        else {
            receiving = true
            load(destination(bytes)!!)
        }
    }

    private fun connect(server: String): Channel {
        channels[server]?.let { return it }
        val channel = Channel()
        channels[server] = channel
        channel.socket = http.newWebSocket(
            Request.Builder().url("${server.replace("https://", "wss://")}phone").build(),
            object : WebSocketListener() {
                override fun onOpen(ws: WebSocket, response: Response) {
                    try {
                        ws.send(identity.control(sid(server), 65).toByteString())
                    } catch (error: Throwable) {
                        channel.error = error
                        channel.ready.countDown()
                    }
                }

                override fun onMessage(ws: WebSocket, raw: ByteString) {
                    val frame = raw.toByteArray()
                    // Une frame reçue pendant l’initialisation doit modifier l’état avant que
                    // connect() ne conclue le succès : sinon le consommateur préparant le tag peut
                    // encore observer l’existence initiale vide.
                    if (!channel.authenticated) {
                        if (frame contentEquals byteArrayOf(65)) {
                            ws.send(byteArrayOf(73, 2).toByteString())
                            return
                        }
                        if (frame contentEquals byteArrayOf(73)) {
                            channel.authenticated = true
                            channel.ready.countDown()
                            return
                        }
                        // A 12-byte frame with this first byte carries an 11-byte domino in bytes
                        // 1–11, which is the length destination() accepts. It is stored before the
                        // latch opens, so the caller of connect() can read it from the returned
                        // channel.
                        if (frame.size == 12 && frame[0] == 68.toByte()) {
                            channel.domino = frame.copyOfRange(1, 12)
                            return
                        }
                        if (frame contentEquals byteArrayOf(66)) channel.domino = null
                        return
                    }

                    // Les callbacks d’un channel déjà remplacé après reconnexion ne doivent pas
                    // faire progresser la nouvelle session du même serveur.
                    perform { if (channels[server] === channel) event(frame, server, channel) }
                }

                override fun onFailure(ws: WebSocket, error: Throwable, response: Response?) {
                    channel.error = error
                    channel.ready.countDown()
                    // Retire le canal sur le worker, sauf s’il a déjà été remplacé.
                    worker.execute { if (channels[server] === channel) channels.remove(server) }
                }

                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    channel.error = IllegalStateException("Canal relais fermé")
                    channel.ready.countDown()
                    // Retire le canal sur le worker, sauf s’il a déjà été remplacé.
                    worker.execute { if (channels[server] === channel) channels.remove(server) }
                }
            }
        )
        // Blocks the worker for up to 20 s. The latch is released by the listener on the OkHttp
        // thread, never by the worker. Frames that arrive after authentication are queued through
        // perform, so they only run after the action that called connect() has finished.
        val ready = channel.ready.await(20, TimeUnit.SECONDS)
        if (!ready || channel.error != null) {
            // On a timeout the socket is cancelled so it cannot authenticate later outside the
            // map.
            channels.remove(server)
            channel.socket.cancel()
            throw channel.error ?: IllegalStateException("Connexion relais expirée")
        }
        return channel
    }

    private fun post(url: String, body: ByteArray): Int {
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        http.newCall(request).execute().use { return it.code }
    }

    /** Construit une présentation valable pour le serveur exact de cette WebSocket. */
    private fun present(gateway: ByteArray, server: String) {
        moving = true
        connect(server)
        // Any status other than 201 throws. moving stays true until perform catches the error and
        // clears it.
        if (post("${server}present",
                identity.presentation(gateway, sid(server))) != 201) error("Preuve relais refusée")
    }

    private fun event(frame: ByteArray, server: String, channel: Channel) {
        when {
            frame.size == 12 && frame[0] == 68.toByte() -> {
                val domino = frame.copyOfRange(1, 12)
                require(destination(domino) == server)
                channel.domino = domino
                accept(domino, server)
            }

            // In this 18-byte frame, bytes 1–6 give a 6-byte SID, which is 12 hex characters like
            // the keys of servers. Bytes 7–17 give an 11-byte gateway. The gateway must equal the
            // last domino this channel received, or require throws.
            frame.size == 18 && frame[0] == 79.toByte() -> {
                val gateway = frame.copyOfRange(7, 18)
                val domino = channel.domino
                require(
                    destination(gateway) == server && domino != null &&
                        domino contentEquals gateway
                )
                val destination =
                    servers[hex(frame.copyOfRange(1, 7)).uppercase()] ?: error("SID inconnu")
                present(gateway, destination)
            }

            frame contentEquals byteArrayOf(76) -> {
                channel.domino = null
                // Re-presents only when idle, with no receive pending, and when the saved server
                // is the one that sent the frame.
                if (!moving && !waitingForReceiveScan && ball.optString("server") == server && own.size == 11) {
                    present(own, ownServer)
                }
            }
        }
    }

    /** Commit l’affectation puis ferme l’ancienne session seulement après sa réussite. */
    private fun accept(domino: ByteArray, server: String) {
        val previous = ball.optString("server")
        // The whole position is replaced and saved before the previous server is logged out. If
        // the logout fails, the new assignment is already persisted.
        ball = JSONObject()
            .put("server", server)
            .put("device", if (ownServer == server && own contentEquals domino) "phone" else "screen")
            .put("domino", hex(domino))
        save()
        if (valid(previous) && previous != server) {
            post("${previous}logout", identity.control(sid(previous), 76))
            channels.remove(previous)?.socket?.close(1000, "Transfer")
        }
        moving = false
    }

    /** Échoue si l’écriture synchrone des préférences n’est pas confirmée. */
    private fun save() {
        // commit() writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(preferences.edit().putString("position", ball.toString()).commit())
    }

    fun close() {
        // Queued after pending tasks, so sockets are cancelled only once earlier actions have run.
        // shutdown() still lets queued tasks finish.
        worker.execute {
            channels.values.forEach { it.socket.cancel() }
            channels.clear()
        }
        worker.shutdown()
    }

    companion object {
        val servers = listOf(
            "10717510DF43",
            "92ED5D8B8CCB",
            "4400F4BB4962",
            "85FC68978578",
            "EAA3E3A82358",
            "E76CE6D412C3",
            "5A46441EC4CF",
            "5BF5A3E87EC5",
            "34908ED12BD1",
        ).mapIndexed { index, sid -> sid to "https://node-${index + 1}.relay.example/" }.toMap() +
            mapOf(
                "573C149BCF08" to "https://main.relay.example/",
                "5668360BCFA6" to "https://relay.example/",
            )

        /** Garde de réseau commune aux lectures QR et NFC et aux réponses WebSocket. */
        fun valid(url: String) = url in servers.values

        /** Dérive le serveur d’une V2 à partir de son SID. */
        fun destination(bytes: ByteArray): String? =
            if (bytes.size != 11) null else servers[hex(bytes.copyOfRange(0, 6)).uppercase()]
    }

    /**
     * Throws NoSuchElementException for a URL not in servers. Callers check valid() first.
     */
    private fun sid(server: String) = servers.entries.first { it.value == server }.key.hexBytes()
}
