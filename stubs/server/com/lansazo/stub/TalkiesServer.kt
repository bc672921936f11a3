// Stand-in for the Talkies server (REST API, realtime WebSocket and update files) for local runs
// and tests. Everything lives in memory and is lost on shutdown().
package com.lansazo.stub

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.logging.Level
import java.util.logging.Logger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers HTTP requests through a MockWebServer dispatcher that holds one shared lock, counts hits
 * per path and routes /ws to a socket upgrade, /updates to release files, and /api/auth actions
 * other than me without a session; the rest need a known enlace_session cookie. Login goes from
 * request-code to a six-digit code, a 60-second PIN challenge or a setup token, and ends in
 * sessionResponse, which issues the cookie. A room is the open sockets whose room field matches,
 * and join, signal, talk and leave messages are relayed within it. start() sets baseUrl, which the
 * release manifest's links use.
 */
class TalkiesServer {

    private class User(val id: String, val email: String, val handle: String, val displayName: String, var pin: String?) {
        var verified = true
        var active = true
        var pinResetAsked = false
        val communities = mutableSetOf("c1", "c2")
        val bookmarks = LinkedHashSet<String>()
    }

    private class Community(val id: String, val name: String, val slug: String)

    private class Channel(
        val code: String, val name: String, val topic: String, val communityId: String, var mode: String, val createdBy: String,
    )

    private class Post(
        val id: String, val title: String, val content: String, val type: String, val images: JSONArray,
        val userId: String, val communityId: String, val topic: String,
    ) {
        val createdAt = Instant.now().toString()
        val likes = mutableSetOf<String>()
        val subposts = mutableListOf<Subpost>()
    }

    private class Subpost(val id: String, val content: String, val userId: String) {
        val createdAt = Instant.now().toString()
    }

    private class Challenge(val userId: String, var expiresAt: Long)

    private class Release(val version: String, val versionCode: Int, val notes: String)

    private val lock = Any()
    private val server = MockWebServer()
    private val random = SecureRandom()
    private val counters = HashMap<String, Int>()

    private val users = mutableListOf<User>()
    private val communities = LinkedHashMap<String, Community>()
    private val channels = LinkedHashMap<String, Channel>()
    private val posts = mutableListOf<Post>()
    private val sessions = HashMap<String, String>()      // token -> user id
    private val setupTokens = HashMap<String, String>()   // token -> user id
    private val challenges = HashMap<String, Challenge>()
    private val openCodes = HashMap<String, String>()     // email -> code still valid
    private val sentCodes = HashMap<String, String>()     // email -> last code sent
    private val sockets = LinkedHashMap<String, Sock>()   // clientId -> socket
    private val hitCounts = HashMap<String, Int>()
    private var release: Release? = null
    private var configUpdatedAt = Instant.now().toString()
    private val apk = buildApk()

    var baseUrl: String = ""
        private set

    init {
        communities["c1"] = Community("c1", "Radio Club", "radio-club")
        communities["c2"] = Community("c2", "Senderismo", "senderismo")
        val ana = addUser("ana@talkies.test", "ana", "Ana", "1234")
        val beto = addUser("beto@talkies.test", "beto", "Beto", null)
        addUser("carla@talkies.test", "carla", "Carla", "4321").active = false
        channels["general"] = Channel("general", "General", "Charla libre", "c1", "open", ana.id)
        channels["rutas"] = Channel("rutas", "Rutas", "Salidas del finde", "c2", "ptt", beto.id)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
    }

    // --- Public API and test hooks -----------------------------------------------

    /** Starts on 127.0.0.1 and returns the base URL, e.g. "http://127.0.0.1:41234". */
    fun start(port: Int = 0): String {
        server.start(InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "http://127.0.0.1:${server.port}"
        return baseUrl
    }

    fun shutdown() {
        dropSockets()
        server.shutdown()
    }

    fun lastCode(email: String): String? = synchronized(lock) { sentCodes[email.trim().lowercase()] }

    fun expireChallenges() = synchronized(lock) { challenges.values.forEach { it.expiresAt = 0 } }

    /** Closes every server-side socket with code 1001, as a server restart would. */
    fun dropSockets() {
        val all = synchronized(lock) { sockets.values.toList().also { sockets.clear() } }
        all.forEach { it.ws?.close(1001, "Servidor reiniciado") }
    }

    fun publishRelease(version: String, versionCode: Int, notes: String) = synchronized(lock) {
        release = Release(version, versionCode, notes)
        configUpdatedAt = Instant.now().toString()
    }

    /** How many requests arrived for a path such as "/updates/talkies.apk". */
    fun hits(path: String): Int = synchronized(lock) { hitCounts[path] ?: 0 }

    /** Opens a session for that user and returns the cookie, "enlace_session=<token>". */
    fun sessionFor(email: String): String = synchronized(lock) {
        val user = userByEmail(email) ?: throw IllegalArgumentException("No existe el usuario $email")
        "enlace_session=" + openSession(user)
    }

    // --- Routing ---------------------------------------------------------------

    private fun handle(request: RecordedRequest): MockResponse = synchronized(lock) {
        val url = request.requestUrl ?: return notFound()
        val path = url.encodedPath
        hitCounts[path] = (hitCounts[path] ?: 0) + 1
        val seg = url.pathSegments
        val body = try {
            JSONObject(request.body.readUtf8().ifBlank { "{}" })
        } catch (e: Exception) {
            JSONObject()
        }
        val method = request.method ?: "GET"
        when {
            path == "/ws" -> openSocket(request)
            seg[0] == "updates" && seg.size == 2 -> updateFile(seg[1])
            seg[0] != "api" || seg.size < 2 -> notFound()
            seg[1] == "auth" && seg.getOrNull(2) != "me" -> auth(method, seg.getOrNull(2), body, request)
            else -> {
                val user = sessionUser(request) ?: return json(401, JSONObject().put("error", "No autorizado"))
                api(method, seg.drop(1), body, user, url.queryParameter("limit"))
            }
        }
    }

    private fun api(method: String, seg: List<String>, body: JSONObject, user: User, limit: String?): MockResponse {
        val id = seg.getOrNull(1)
        return when {
            method == "GET" && seg == listOf("auth", "me") -> json(200, JSONObject().put("user", userJson(user)))
            seg[0] == "channels" && id == null -> when (method) {
                "GET" -> json(200, items(channels.values.map { channelJson(it) }))
                "POST" -> createChannel(body, user)
                else -> notFound()
            }
            seg[0] == "channels" -> {
                val channel = channels[id] ?: return json(404, JSONObject().put("error", "Canal no encontrado"))
                when (method) {
                    "GET" -> json(200, JSONObject().put("channel", channelJson(channel))
                        .put("participants", JSONArray(roomOf(channel.code).map { peerJson(it) })))
                    "PATCH" -> setMode(channel, body, user)
                    "DELETE" -> deleteChannel(channel, user)
                    else -> notFound()
                }
            }
            method == "GET" && seg == listOf("communities", "mine") ->
                json(200, items(communities.values.filter { it.id in user.communities }.map {
                    JSONObject().put("_id", it.id).put("name", it.name).put("slug", it.slug)
                }))
            method == "GET" && seg == listOf("feed") -> {
                val max = (limit?.toIntOrNull() ?: 30).coerceAtLeast(0)
                json(200, items(posts.asReversed().take(max).map { postJson(it, user) }))
            }
            method == "POST" && seg == listOf("posts") -> createPost(body, user)
            seg[0] == "posts" && seg.size == 3 -> {
                val post = posts.find { it.id == id } ?: return fail(404, "Publicacion no encontrada")
                when {
                    method == "POST" && seg[2] == "reactions" -> {
                        if (body.optString("type", "like") == "like") post.likes.add(user.id)
                        json(200, ok().put("likes", post.likes.size))
                    }
                    method == "GET" && seg[2] == "subposts" -> json(200, items(post.subposts.map { subpostJson(it) }))
                    method == "POST" && seg[2] == "subposts" -> addSubpost(post, body, user)
                    else -> notFound()
                }
            }
            seg == listOf("bookmarks") && method == "GET" ->
                json(200, items(user.bookmarks.reversed().mapNotNull { pid -> posts.find { it.id == pid } }
                    .map { JSONObject().put("post", postJson(it, user)) }))
            seg == listOf("bookmarks") && method == "POST" -> bookmark(body, user)
            else -> notFound()
        }
    }

    // --- Auth ------------------------------------------------------------------

    private fun auth(method: String, action: String?, body: JSONObject, request: RecordedRequest): MockResponse {
        if (method != "POST") return notFound()
        return when (action) {
            "request-code" -> requestCode(body)
            "request-pin-code" -> {
                val user = findUser(body) ?: return fail(404, "No existe esa cuenta")
                sendCode(user)
                user.pinResetAsked = true
                json(200, ok())
            }
            "verify-code" -> verifyCode(body)
            "reactivate" -> {
                val user = userWithCode(body) ?: return badCode()
                openCodes.remove(user.email)
                user.active = true
                user.verified = true
                user.pinResetAsked = false
                if (user.pin == null) needsPin(user) else sessionResponse(user)
            }
            "verify-pin" -> {
                val challenge = challenges[body.optString("challenge")]
                if (challenge == null || challenge.expiresAt < System.currentTimeMillis()) {
                    challenges.remove(body.optString("challenge"))
                    return json(401, fail("El PIN ha caducado. Vuelve a introducir tu correo.").put("expired", true))
                }
                val user = users.first { it.id == challenge.userId }
                if (user.pin != body.optString("pin")) return fail(401, "PIN incorrecto")
                challenges.remove(body.optString("challenge"))
                sessionResponse(user)
            }
            "set-pin" -> {
                val token = body.optString("token")
                val user = users.find { it.id == setupTokens[token] }
                    ?: return fail(400, "La sesion de configuracion ha caducado")
                val pin = body.optString("pin")
                if (!pin.matches(Regex("\\d{4}"))) return fail(400, "El PIN debe tener 4 digitos")
                setupTokens.remove(token)
                user.pin = pin
                user.pinResetAsked = false
                user.verified = true
                sessionResponse(user)
            }
            "logout" -> {
                sessionToken(request)?.let { sessions.remove(it) }
                json(200, ok())
            }
            else -> notFound()
        }
    }

    private fun requestCode(body: JSONObject): MockResponse {
        val email = body.optString("email").trim().lowercase()
        val user = userByEmail(email)
        if (user == null) {
            val handle = body.optString("handle").trim()
            if (handle.isEmpty()) return fail(400, "Escribe tu nombre para crear la cuenta")
            if (!email.contains('@')) return fail(400, "Escribe un correo valido")
            if (users.any { it.handle.equals(handle, ignoreCase = true) }) return fail(400, "Ese nombre ya esta en uso")
            sendCode(addUser(email, handle, handle, null).apply { verified = false })
            return json(200, ok().put("method", "code").put("expiresIn", 600))
        }
        if (!user.active) return deactivated()
        // An account that never confirmed its e-mail gets a new code instead of a PIN step.
        if (body.optBoolean("force") || !user.verified) {
            sendCode(user)
            return json(200, ok().put("method", "code").put("expiresIn", 600))
        }
        if (user.pin != null) {
            val challenge = newToken()
            challenges[challenge] = Challenge(user.id, System.currentTimeMillis() + 60_000)
            return json(200, ok().put("method", "pin").put("challenge", challenge).put("expiresIn", 60))
        }
        return json(200, ok().put("method", "set-pin").put("setupToken", newSetupToken(user)).put("expiresIn", 600))
    }

    private fun verifyCode(body: JSONObject): MockResponse {
        val user = userWithCode(body) ?: return badCode()
        if (!user.active) return deactivated()
        openCodes.remove(user.email)
        if (user.pinResetAsked) {
            return json(200, ok().put("needsPinReset", true).put("setupToken", newSetupToken(user)))
        }
        if (!user.verified) {
            user.verified = true
            return sessionResponse(user)
        }
        return if (user.pin == null) needsPin(user) else sessionResponse(user)
    }

    private fun sendCode(user: User) {
        val code = (100000 + random.nextInt(900000)).toString()
        openCodes[user.email] = code
        sentCodes[user.email] = code
        println("[correo] para ${user.email}: codigo $code")
    }

    private fun userWithCode(body: JSONObject): User? {
        val user = findUser(body) ?: return null
        val code = body.optString("code")
        return if (code.isNotEmpty() && openCodes[user.email] == code) user else null
    }

    private fun findUser(body: JSONObject): User? =
        if (body.optString("type") == "handle") {
            users.find { it.handle.equals(body.optString("handle").trim(), ignoreCase = true) }
        } else {
            userByEmail(body.optString("email"))
        }

    private fun userByEmail(email: String): User? = users.find { it.email == email.trim().lowercase() }

    private fun addUser(email: String, handle: String, name: String, pin: String?): User =
        User(nextId("u"), email, handle, name, pin).also { users += it }

    private fun newSetupToken(user: User): String = newToken().also { setupTokens[it] = user.id }

    private fun openSession(user: User): String = newToken().also { sessions[it] = user.id }

    private fun needsPin(user: User) = json(200, ok().put("needsPin", true).put("setupToken", newSetupToken(user)))

    private fun sessionResponse(user: User): MockResponse =
        json(200, ok().put("handle", user.handle).put("user", userJson(user)))
            .addHeader("Set-Cookie", "enlace_session=${openSession(user)}; Path=/; HttpOnly")

    private fun userJson(user: User): JSONObject =
        JSONObject().put("_id", user.id).put("handle", user.handle).put("displayName", user.displayName)

    private fun sessionToken(request: RecordedRequest): String? =
        request.getHeader("Cookie")?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("enlace_session=") }?.substringAfter('=')

    private fun sessionUser(request: RecordedRequest): User? {
        val userId = sessions[sessionToken(request) ?: return null] ?: return null
        return users.find { it.id == userId }
    }

    private fun deactivated() =
        json(403, fail("Tu cuenta esta desactivada").put("needsReactivation", true))

    private fun badCode() = fail(400, "Codigo incorrecto o expirado")

    // --- Channels --------------------------------------------------------------

    private fun createChannel(body: JSONObject, user: User): MockResponse {
        val name = body.optString("name").trim()
        if (name.isEmpty()) return fail(400, "El nombre del canal es obligatorio")
        val communityId = body.optString("communityId")
        if (communityId !in communities || communityId !in user.communities) return fail(400, "Comunidad no valida")
        val mode = body.optString("mode", "open").ifEmpty { "open" }
        if (mode != "open" && mode != "ptt") return fail(400, "Modo no valido")
        val base = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "canal" }
        var code = base
        var n = 2
        while (code in channels) code = "$base-${n++}"
        val channel = Channel(code, name, body.optString("topic").trim(), communityId, mode, user.id)
        channels[code] = channel
        return json(200, ok().put("channel", channelJson(channel)))
    }

    private fun setMode(channel: Channel, body: JSONObject, user: User): MockResponse {
        if (channel.createdBy != user.id) return fail(403, "Solo el creador puede cambiar el modo")
        val mode = body.optString("mode")
        if (mode != "open" && mode != "ptt") return fail(400, "Modo no valido")
        channel.mode = mode
        roomOf(channel.code).forEach { it.send(JSONObject().put("type", "channel-mode").put("mode", mode)) }
        return json(200, ok().put("mode", mode))
    }

    private fun deleteChannel(channel: Channel, user: User): MockResponse {
        if (channel.createdBy != user.id) return fail(403, "Solo el creador puede borrar el canal")
        channels.remove(channel.code)
        roomOf(channel.code).forEach {
            it.room = null
            it.talking = false
            it.send(JSONObject().put("type", "error").put("error", "Canal eliminado"))
        }
        return json(200, ok())
    }

    private fun channelJson(c: Channel): JSONObject = JSONObject()
        .put("code", c.code).put("name", c.name).put("topic", c.topic)
        .put("communityId", c.communityId).put("communityName", communities[c.communityId]?.name ?: "")
        .put("mode", c.mode).put("maxSpeakers", 8).put("participants", roomOf(c.code).size)
        .put("createdBy", c.createdBy)

    // --- Posts -----------------------------------------------------------------

    private fun createPost(body: JSONObject, user: User): MockResponse {
        val title = body.optString("title").trim()
        val content = body.optString("content").trim()
        if (title.isEmpty() && content.isEmpty()) return fail(400, "La publicacion esta vacia")
        val communityId = body.optString("communityId")
        if (communityId !in communities || communityId !in user.communities) return fail(400, "Comunidad no valida")
        val images = JSONArray()
        val sent = body.optJSONArray("images") ?: JSONArray()
        for (i in 0 until sent.length()) {
            val image = sent.optJSONObject(i) ?: continue
            val original = image.optString("original")
            images.put(JSONObject().put("original", original).put("thumbnail", image.optString("thumbnail", original)))
        }
        val type = body.optString("type").ifEmpty { if (images.length() > 0) "img" else "text" }
        val post = Post(nextId("p"), title, content, type, images, user.id, communityId, body.optString("topic"))
        posts += post
        return json(200, ok().put("post", postJson(post, user)))
    }

    private fun addSubpost(post: Post, body: JSONObject, user: User): MockResponse {
        val content = body.optString("content").trim()
        if (content.isEmpty()) return fail(400, "El comentario esta vacio")
        val subpost = Subpost(nextId("s"), content, user.id)
        post.subposts += subpost
        return json(200, ok().put("subpost", subpostJson(subpost)))
    }

    private fun bookmark(body: JSONObject, user: User): MockResponse {
        val postId = body.optString("postId")
        if (posts.none { it.id == postId }) return fail(404, "Publicacion no encontrada")
        when (body.optString("action")) {
            "add" -> user.bookmarks.add(postId)
            "remove" -> user.bookmarks.remove(postId)
            else -> return fail(400, "Accion no valida")
        }
        return json(200, ok())
    }

    private fun postJson(p: Post, viewer: User): JSONObject {
        val author = users.first { it.id == p.userId }
        return JSONObject()
            .put("_id", p.id).put("code", p.id).put("title", p.title).put("content", p.content)
            .put("type", p.type).put("images", p.images)
            .put("handle", author.handle).put("displayName", author.displayName)
            .put("communityId", p.communityId).put("communityName", communities[p.communityId]?.name ?: "")
            .put("likes", p.likes.size).put("replyCount", p.subposts.size)
            .put("createdAt", p.createdAt).put("topic", p.topic)
            .put("bookmarked", p.id in viewer.bookmarks)
    }

    private fun subpostJson(s: Subpost): JSONObject {
        val author = users.first { it.id == s.userId }
        return JSONObject().put("_id", s.id).put("content", s.content)
            .put("handle", author.handle).put("displayName", author.displayName).put("createdAt", s.createdAt)
    }

    // --- Realtime socket ---------------------------------------------------------

    private inner class Sock(val id: String, val userId: String) : WebSocketListener() {
        var ws: WebSocket? = null
        var room: String? = null
        var talking = false
        val handle get() = users.first { it.id == userId }.handle

        fun send(message: JSONObject) {
            ws?.send(message.toString())
        }

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            ws = webSocket
            sockets[id] = this
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            if (sockets[id] !== this) return
            val message = try {
                JSONObject(text)
            } catch (e: Exception) {
                return
            }
            onClientMessage(this, message)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() = synchronized(lock) {
            if (sockets.remove(id) != null) leaveRoom(this)
        }
    }

    private fun openSocket(request: RecordedRequest): MockResponse {
        val user = sessionUser(request) ?: return json(401, JSONObject().put("error", "No autorizado"))
        return MockResponse().withWebSocketUpgrade(Sock(nextId("k"), user.id))
    }

    private fun onClientMessage(s: Sock, message: JSONObject) {
        when (message.optString("type")) {
            "join" -> {
                val channel = channels[message.optString("channel")]
                    ?: return s.send(JSONObject().put("type", "error").put("error", "Canal no encontrado"))
                leaveRoom(s)
                val others = roomOf(channel.code)
                s.room = channel.code
                s.talking = false
                val joined = JSONObject().put("type", "peer-joined")
                    .put("peer", JSONObject().put("clientId", s.id).put("handle", s.handle))
                others.forEach { it.send(joined) }
                s.send(JSONObject().put("type", "joined").put("clientId", s.id)
                    .put("channel", JSONObject().put("code", channel.code).put("name", channel.name)
                        .put("topic", channel.topic).put("mode", channel.mode).put("createdBy", channel.createdBy))
                    .put("peers", JSONArray(others.map { peerJson(it) })))
            }
            "leave" -> {
                val channel = message.optString("channel")
                if (channel.isEmpty() || channel == s.room) leaveRoom(s)
            }
            "signal" -> {
                val target = sockets[message.optString("to")] ?: return
                if (s.room == null || target.room != s.room) return
                target.send(JSONObject().put("type", "signal").put("from", s.id)
                    .put("data", message.optJSONObject("data") ?: JSONObject()))
            }
            "talk" -> {
                val room = s.room ?: return
                s.talking = message.optBoolean("state")
                val talk = JSONObject().put("type", "talk").put("clientId", s.id).put("state", s.talking)
                roomOf(room).filter { it !== s }.forEach { it.send(talk) }
            }
        }
    }

    private fun leaveRoom(s: Sock) {
        val room = s.room ?: return
        s.room = null
        s.talking = false
        val left = JSONObject().put("type", "peer-left").put("clientId", s.id)
        roomOf(room).forEach { it.send(left) }
    }

    private fun roomOf(code: String): List<Sock> = sockets.values.filter { it.room == code }

    private fun peerJson(s: Sock): JSONObject =
        JSONObject().put("clientId", s.id).put("handle", s.handle).put("talking", s.talking)

    // --- Update files ------------------------------------------------------------

    private fun updateFile(name: String): MockResponse = when (name) {
        "latest.json" -> release?.let {
            json(200, JSONObject().put("version", it.version).put("versionCode", it.versionCode)
                .put("notes", it.notes).put("url", "$baseUrl/updates/talkies.apk")
                .put("configUrl", "$baseUrl/updates/config.json").put("hotfix", "$baseUrl/updates/hotfix.js"))
        } ?: json(404, JSONObject().put("error", "No hay ninguna version publicada"))
        "talkies.apk" -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(apk))
        "config.json" -> json(200, JSONObject().put("banner", "Bienvenido a Talkies").put("updatedAt", configUpdatedAt))
        "hotfix.js" -> MockResponse().setHeader("Content-Type", "application/javascript")
            .setBody("// Talkies hotfix\nconsole.log('hotfix aplicado');\n")
        else -> notFound()
    }

    private fun buildApk(): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("<manifest package=\"com.lansazo.app\"/>\n".toByteArray())
            zip.closeEntry()
        }
        return bytes.toByteArray()
    }

    // --- Helpers -----------------------------------------------------------------

    private fun nextId(prefix: String): String {
        val n = (counters[prefix] ?: 0) + 1
        counters[prefix] = n
        return "$prefix$n"
    }

    private fun newToken(): String = ByteArray(16).also { random.nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    private fun ok() = JSONObject().put("ok", true)

    private fun fail(message: String) = JSONObject().put("ok", false).put("error", message)

    private fun fail(code: Int, message: String) = json(code, fail(message))

    private fun items(list: List<JSONObject>) = JSONObject().put("items", JSONArray(list))

    private fun notFound() = json(404, JSONObject().put("error", "No encontrado"))

    private fun json(code: Int, body: JSONObject): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())
}
