/*
 * Wraps the server's JSON HTTP API for sign-in, channels, posts, bookmarks, comments and
 * communities. Each public suspend method builds a JSON body and passes it to call() with a parse
 * lambda. call() adds the base URL from AppSettings and the cookie from SessionStore, sends the
 * request through the shared OkHttp client and runs the lambda on the response. Sign-in steps that
 * end in a session go through storeSession(), which pulls the session cookie from Set-Cookie and
 * writes the token and handle into SessionStore so that later requests carry them. A lambda
 * signals failure by throwing ApiException, which call() catches and returns as Result.failure.
 */
package com.lansazo.app.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Conversación con la API de Enlace. Todo ocurre fuera del hilo principal; los
 * errores no se lanzan, se devuelven en [Result] con un mensaje legible en español.
 *
 * setMode, setPin and verifyPin all do their blocking work on Dispatchers.IO. A body that is
 * missing or has no "ok": true is treated as a failure.
 */
class ApiClient(
    private val settings: AppSettings,
    private val session: SessionStore
) {
    /**
     * Media type for every JSON request body built here, including the empty bodies that call()
     * substitutes for POST and PATCH.
     */
    internal val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * One client serves all requests. Connecting is limited to 20 s and reading or writing to 30
     * s. The 25 s ping interval sends keep-alive pings on HTTP/2 and web socket connections.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()

    // --- Autenticación -------------------------------------------------------

    data class User(
        val id: String,
        val handle: String,
        val displayName: String
    )

    /** Primer paso: pide el código (email) o el challenge de PIN (handle). */
    sealed class RequestCodeResult {
        // Email-code path. expiresIn falls back to 0 when the reply omits it.
        data class Code(val expiresIn: Int = 0) : RequestCodeResult()
        // challenge must be sent to verifyPin together with the entered PIN. expiresIn falls back
        // to 60.
        data class Pin(val challenge: String, val expiresIn: Int) : RequestCodeResult()
        // setupToken is what setPin expects as its token. expiresIn falls back to 600.
        data class SetPin(val setupToken: String, val expiresIn: Int) : RequestCodeResult()
    }

    /**
     * handle is sent only when not blank and force only when true, so otherwise the body holds
     * just the email. A reply without method, or with any unknown method, maps to Code. With
     * parseErrors = true, error statuses also reach the lambda, so the server's error text and
     * flags end up in authException. Example: {"ok":true,"method":"pin","challenge":"c1"} yields
     * Pin("c1", 60).
     */
    suspend fun requestCode(
        email: String,
        handle: String? = null,
        force: Boolean = false
    ): Result<RequestCodeResult> = withContext(Dispatchers.IO) {
        call("POST", "/api/auth/request-code", JSONObject().apply {
            put("email", email)
            if (!handle.isNullOrBlank()) put("handle", handle)
            if (force) put("force", true)
        }.toString().toRequestBody(jsonType), parseErrors = true) { resp ->
            val json = JSONObject(resp.body?.string() ?: "{}")
            if (!json.optBoolean("ok")) throw authException(resp, json, "No se pudo iniciar el acceso")
            when (json.optString("method", "code")) {
                "pin" -> RequestCodeResult.Pin(json.optString("challenge"), json.optInt("expiresIn", 60))
                "set-pin" -> RequestCodeResult.SetPin(
                    json.optString("setupToken"), json.optInt("expiresIn", 600)
                )
                else -> RequestCodeResult.Code(json.optInt("expiresIn", 0))
            }
        }
    }

    /**
     * Sends the challenge from RequestCodeResult.Pin together with the PIN. On "ok" the session
     * cookie is stored, and the returned User carries only the handle.
     */
    suspend fun verifyPin(
        challenge: String,
        pin: String,
    ): Result<User> =
        withContext(Dispatchers.IO) {
            val body =
                JSONObject()
                    .put("challenge", challenge)
                    .put("pin", pin)
                    .toString()
                    .toRequestBody(jsonType)
            call("POST", "/api/auth/verify-pin", body, parseErrors = true) { response ->
                val payload = JSONObject(response.body?.string() ?: "{}")
                if (!payload.optBoolean("ok")) {
                    throw authException(response, payload, "PIN incorrecto")
                }
                storeSession(response, payload)
            }
        }

    /** Pide un código para crear o reiniciar el PIN, por handle o por email. */
    suspend fun requestPinCode(
        email: String? = null,
        handle: String? = null,
        force: Boolean = false
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // When handle is not blank the body is {type:"handle", handle}; otherwise it is {email},
        // and a null email is sent as an empty string. The force flag is added only when true.
        call(
            "POST", "/api/auth/request-pin-code",
            JSONObject().apply {
                if (!handle.isNullOrBlank()) {
                    put("type", "handle"); put("handle", handle)
                } else {
                    put("email", email ?: "")
                }
                if (force) put("force", true)
            }.toString().toRequestBody(jsonType),
            parseErrors = true
        ) { resp ->
            val json = JSONObject(resp.body?.string() ?: "{}")
            if (!json.optBoolean("ok")) throw authException(resp, json, "No se pudo enviar el codigo")
        }
    }

    /**
     * Resultado de validar un código. Puede devolver sesión lista, o un `setupToken`
     * para terminar el alta creando un PIN nuevo o para un reinicio confirmado por email.
     */
    sealed class VerifyCodeResult {
        /**
         * The session cookie has already been stored by the time this is returned.
         */
        data class Session(val user: User) : VerifyCodeResult()
        /**
         * needsPinReset copies the server flag. It is false when only needsPin was set, and
         * setupToken becomes an empty string when the reply lacks it.
         */
        data class Setup(val setupToken: String, val needsPinReset: Boolean) : VerifyCodeResult()
    }

    /** Valida el código recibido por email; quien no tiene PIN debe sellarlo después. */
    suspend fun verifyCode(
        email: String,
        code: String,
        handle: String? = null
    ): Result<VerifyCodeResult> = withContext(Dispatchers.IO) {
        // The account is identified by handle or by email, never both: a non-blank handle takes
        // precedence and the email is then not sent.
        call(
            "POST", "/api/auth/verify-code",
            JSONObject().apply {
                if (!handle.isNullOrBlank()) { put("type", "handle"); put("handle", handle) }
                else put("email", email)
                put("code", code)
            }.toString().toRequestBody(jsonType),
            parseErrors = true
        ) { resp ->
            val json = JSONObject(resp.body?.string() ?: "{}")
            if (!json.optBoolean("ok")) throw authException(resp, json, "Codigo incorrecto o expirado")
            val needsPin = json.optBoolean("needsPin")
            val needsPinReset = json.optBoolean("needsPinReset")
            // Either flag means no session cookie is read here, so the caller must finish with
            // setPin using setupToken. Example: {ok:true, needsPin:true, setupToken:"t"} gives
            // Setup("t", false).
            if (needsPin || needsPinReset) {
                VerifyCodeResult.Setup(json.optString("setupToken"), needsPinReset)
            } else {
                // Otherwise the reply must carry the session cookie, or storeSession fails the
                // whole call.
                VerifyCodeResult.Session(storeSession(resp, json))
            }
        }
    }

    /** Reactiva una cuenta validando el código por email o handle. */
    suspend fun reactivate(
        email: String,
        code: String,
        handle: String? = null
    ): Result<VerifyCodeResult> = withContext(Dispatchers.IO) {
        // Sends the same body shape as verifyCode. Here only needsPin leads to Setup, and that
        // Setup always has needsPinReset set to false.
        call(
            "POST", "/api/auth/reactivate",
            JSONObject().apply {
                if (!handle.isNullOrBlank()) { put("type", "handle"); put("handle", handle) }
                else put("email", email)
                put("code", code)
            }.toString().toRequestBody(jsonType),
            parseErrors = true
        ) { resp ->
            val json = JSONObject(resp.body?.string() ?: "{}")
            if (!json.optBoolean("ok")) throw authException(resp, json, "No se pudo reactivar la cuenta")
            if (json.optBoolean("needsPin")) {
                VerifyCodeResult.Setup(json.optString("setupToken"), false)
            } else {
                VerifyCodeResult.Session(storeSession(resp, json))
            }
        }
    }

    /** Extrae la cookie `enlace_session` de una respuesta de alta y la guarda. */
    internal fun storeSession(resp: Response, json: JSONObject): User {
        // An empty token means no Set-Cookie header named enlace_session was found. Throwing
        // ApiException lets call() return that exception unchanged as the failure.
        val token = resp.extractSessionCookie()
        if (token.isEmpty()) throw ApiException("El servidor no devolvio la sesion")
        // The token is written before the handle. A reply without handle stores an empty string.
        session.token = token
        session.handle = json.optString("handle", "")
        // Only the handle is known here, so id and displayName stay empty. me() returns a complete
        // User and also records the id in SessionStore.
        return User("", session.handle, "")
    }

    /**
     * Uses the server's error text when present, otherwise the fallback. locked is true only for
     * status 429, while needsReactivation and expired come straight from the reply and are false
     * when absent.
     */
    internal fun authException(resp: Response, json: JSONObject, fallback: String) = ApiException(
        json.optString("error").ifEmpty { fallback },
        resp.code,
        json.optBoolean("needsReactivation"),
        json.optBoolean("expired"),
        resp.code == 429
    )

    /**
     * token is the setupToken from RequestCodeResult.SetPin or VerifyCodeResult.Setup.
     */
    suspend fun setPin(
        token: String,
        pin: String,
    ): Result<User> =
        withContext(Dispatchers.IO) {
            val body =
                JSONObject()
                    .put("token", token)
                    .put("pin", pin)
                    .toString()
                    .toRequestBody(jsonType)
            // Auth calls parse error replies, and storeSession runs only after the server confirms "ok".
            call("POST", "/api/auth/set-pin", body, parseErrors = true) { response ->
                val payload = JSONObject(response.body?.string() ?: "{}")
                if (!payload.optBoolean("ok")) {
                    throw authException(response, payload, "No se pudo guardar el PIN")
                }
                storeSession(response, payload)
            }
        }

    /**
     * The session is cleared after the request whatever the Result, so a failed or offline logout
     * still signs out locally. The empty lambda ignores the reply body.
     */
    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        call("POST", "/api/auth/logout", "{}".toRequestBody(jsonType)) { }.also {
            session.clear()
        }
    }

    /** Devuelve el usuario actual, o null si la sesión ya no es válida. */
    suspend fun me(): Result<User?> = withContext(Dispatchers.IO) {
        // parseErrors is off, but call() still passes a 401 into the lambda, which maps it to
        // null. Other error statuses come back as failures.
        call("GET", "/api/auth/me") { resp ->
            if (resp.code == 401) null
            else {
                val json = JSONObject(resp.body?.string() ?: "{}")
                // A reply without a user object also yields null rather than a failure.
                val user = json.optJSONObject("user") ?: return@call null
                User(
                    id = user.optString("_id"),
                    handle = user.optString("handle").also { session.userId = user.optString("_id"); session.handle = it },
                    displayName = user.optString("displayName")
                )
            }
        }
    }

    // --- Canales -------------------------------------------------------------

    data class Channel(
        val code: String,
        val name: String,
        val topic: String = "",
        val communityName: String = "",
        val mode: String = "open",
        val maxSpeakers: Int = 1,
        val participants: Int = 0,
        val createdBy: String? = null
    )

    data class Participant(
        val clientId: String,
        val handle: String,
        val talking: Boolean
    )

    data class ChannelDetail(
        val channel: Channel,
        val participants: List<Participant>
    )

    /**
     * A missing items array gives an empty list. Entries that are not objects are skipped, and
     * channels with an empty code are dropped afterwards.
     */
    suspend fun channels(): Result<List<Channel>> = withContext(Dispatchers.IO) {
        call("GET", "/api/channels") { resp ->
            val json = JSONObject(resp.body?.string() ?: "{}")
            val items = json.optJSONArray("items") ?: return@call emptyList()
            (0 until items.length()).mapNotNull { i ->
                items.optJSONObject(i)?.let {
                    // An empty or missing createdBy becomes null, and mode and maxSpeakers fall
                    // back to "open" and 1.
                    Channel(
                        code = it.optString("code"),
                        name = it.optString("name"),
                        topic = it.optString("topic"),
                        communityName = it.optString("communityName"),
                        mode = it.optString("mode", "open"),
                        maxSpeakers = it.optInt("maxSpeakers", 1),
                        participants = it.optInt("participants", 0),
                        createdBy = it.optString("createdBy").ifEmpty { null }
                    )
                }
            }.filter { it.code.isNotEmpty() }
        }
    }

    /**
     * A reply without a channel object fails with "Canal no encontrado". A missing participants
     * array gives an empty list.
     */
    suspend fun channel(code: String): Result<ChannelDetail> = withContext(Dispatchers.IO) {
        call("GET", "/api/channels/$code") { resp ->
            val json = JSONObject(resp.body?.string() ?: "{}")
            val ch = json.optJSONObject("channel") ?: throw ApiException("Canal no encontrado")
            val participants = json.optJSONArray("participants")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let {
                        Participant(it.optString("clientId"), it.optString("handle"), it.optBoolean("talking"))
                    }
                }
            } ?: emptyList()
            // The participants count comes from the size of the parsed list, not from a field in
            // the channel object.
            ChannelDetail(
                channel = Channel(
                    code = ch.optString("code"),
                    name = ch.optString("name"),
                    topic = ch.optString("topic"),
                    communityName = ch.optString("communityName"),
                    mode = ch.optString("mode", "open"),
                    maxSpeakers = ch.optInt("maxSpeakers", 1),
                    participants = participants.size,
                    createdBy = ch.optString("createdBy").ifEmpty { null }
                ),
                participants = participants
            )
        }
    }

    /** Cambia el modo de un canal y devuelve el modo aplicado. */
    suspend fun setMode(
        code: String,
        mode: String,
    ): Result<String> =
        withContext(Dispatchers.IO) {
            // parseErrors is off, so error statuses fail inside call() with the server's error
            // text. A 2xx reply must still say ok. The returned mode is the server's value, or the
            // requested one when the reply omits it.
            val body = JSONObject().put("mode", mode).toString().toRequestBody(jsonType)
            call("PATCH", "/api/channels/$code", body) { response ->
                val payload = JSONObject(response.body?.string() ?: "{}")
                if (!payload.optBoolean("ok")) {
                    throw ApiException(payload.optString("error", "No se pudo cambiar el modo"))
                }
                payload.optString("mode", mode)
            }
        }

    /** Elimina un canal. */
    suspend fun deleteChannel(code: String): Result<Unit> = withContext(Dispatchers.IO) {
        // As with setMode, error statuses fail in call(), and a 2xx reply without ok fails with
        // the server's error or the fallback text.
        call("DELETE", "/api/channels/$code") { resp ->
            val json = JSONObject(resp.body?.string() ?: "{}")
            if (!json.optBoolean("ok")) throw ApiException(json.optString("error", "No se pudo eliminar el canal"))
        }
    }

    // --- Feed de publicaciones ------------------------------------------------

    data class Post(
        val id: String,
        val code: String,
        val title: String = "",
        val content: String = "",
        val type: String = "text",
        val image: String = "",
        val images: List<PostImage> = emptyList(),
        val thumbnail: String = "",
        val handle: String = "",
        val displayName: String = "",
        val avatar: String = "",
        val theme: String = "",
        val communityId: String = "",
        val communityName: String = "",
        val communitySlug: String = "",
        val communityAvatar: String = "",
        val communityTheme: String = "",
        val likes: Int = 0,
        val repostCount: Int = 0,
        val replyCount: Int = 0,
        val createdAt: String = "",
        val isSpoiler: Boolean = false,
        val location: String = "",
        val topic: String = "",
        val bookmarked: Boolean = false
    )

    /** Una imagen del post: original y su miniatura. */
    data class PostImage(
        val original: String,
        val thumbnail: String = ""
    )

    /**
     * Las URLs que manda el servidor a veces apuntan a `http://storage.*`; se pasan
     * a https en un único punto, al parsear la publicación.
     */
    private fun secureUrl(url: String): String =
        if (url.startsWith("http://storage.")) "https://${url.removePrefix("http://")}" else url

    internal fun parsePost(o: JSONObject): Post? {
        val id = o.optString("_id").ifEmpty { return null }
        val list = o.optJSONArray("images")
        // When the images array is missing, list is null and the range is 0 until 0, giving an
        // empty list.
        val images = (0 until (list?.length() ?: 0)).mapNotNull { i ->
            list?.optJSONObject(i)?.let {
                val original = it.optString("original")
                val thumb = it.optString("thumbnail")
                if (original.isEmpty() && thumb.isEmpty()) null
                else PostImage(secureUrl(original), secureUrl(thumb))
            }
        }
        return Post(
            id = id,
            code = o.optString("code"),
            title = o.optString("title"),
            content = o.optString("content"),
            type = o.optString("type", "text"),
            image = secureUrl(o.optString("image")),
            images = images,
            thumbnail = secureUrl(o.optString("thumbnail")),
            handle = o.optString("handle"),
            displayName = o.optString("displayName"),
            avatar = o.optString("avatar"),
            theme = o.optString("theme"),
            communityId = o.optString("communityId"),
            communityName = o.optString("communityName"),
            communitySlug = o.optString("communitySlug"),
            communityAvatar = secureUrl(o.optString("communityAvatar")),
            communityTheme = o.optString("communityTheme"),
            likes = o.optInt("likes"),
            repostCount = o.optInt("repostCount"),
            replyCount = o.optInt("replyCount"),
            createdAt = o.optString("createdAt"),
            isSpoiler = o.optBoolean("isSpoiler"),
            location = o.optString("location"),
            topic = o.optString("topic"),
            bookmarked = o.optBoolean("bookmarked")
        )
    }

    /**
     * limit goes into the query string as given. Items that are not objects or that lack _id are
     * left out.
     */
    suspend fun feed(limit: Int = 30): Result<List<Post>> = withContext(Dispatchers.IO) {
        call("GET", "/api/feed?limit=$limit") { resp ->
            val json = JSONObject(resp.body?.string() ?: "{}")
            val items = json.optJSONArray("items") ?: return@call emptyList()
            (0 until items.length()).mapNotNull { i -> items.optJSONObject(i)?.let { parsePost(it) } }
        }
    }

    /** Publica un texto con imágenes (JSON con las URLs ya subidas). */
    suspend fun createPost(
        title: String,
        content: String,
        communityId: String,
        images: List<String> = emptyList(),
        topic: String = ""
    ): Result<Post> = withContext(Dispatchers.IO) {
        // type is "img" when any image URL is given, otherwise "text". Each URL is sent as both
        // original and thumbnail, and isSpoiler and hideFromFeed are always false.
        call(
            "POST", "/api/posts",
            JSONObject().apply {
                put("type", if (images.isNotEmpty()) "img" else "text")
                put("title", title)
                put("content", content)
                // JSONObject(Map) solo admite mapas planos: construir el array a mano.
                put("images", JSONArray().apply {
                    images.forEach { url -> put(JSONObject().apply { put("original", url); put("thumbnail", url) }) }
                })
                put("communityId", communityId)
                put("topic", topic)
                put("isSpoiler", false)
                put("hideFromFeed", false)
            }.toString().toRequestBody(jsonType)
        ) { resp ->
            val json = JSONObject(resp.body?.string() ?: "{}")
            // The reply must have ok, then a post object, then a post with _id. Each missing step
            // fails with the same message.
            if (!json.optBoolean("ok")) throw ApiException(json.optString("error", "No se pudo publicar"))
            val post = json.optJSONObject("post") ?: throw ApiException("No se pudo publicar")
            parsePost(post) ?: throw ApiException("No se pudo publicar")
        }
    }

    /**
     * The reply body is not read. call() already fails other error statuses, so this check catches
     * the 401 that call() lets through and keeps its status.
     */
    suspend fun react(postId: String, type: String = "like"): Result<Unit> = withContext(Dispatchers.IO) {
        call(
            "POST", "/api/posts/$postId/reactions",
            JSONObject().put("type", type).toString().toRequestBody(jsonType)
        ) { resp ->
            if (!resp.isSuccessful) throw ApiException("No se pudo reaccionar", resp.code)
        }
    }

    /**
     * action is sent as given. As in react(), the check here catches a 401, since call() fails
     * other error statuses itself.
     */
    suspend fun bookmark(postId: String, action: String): Result<Unit> = withContext(Dispatchers.IO) {
        call(
            "POST", "/api/bookmarks",
            JSONObject().put("postId", postId).put("action", action).toString()
                .toRequestBody(jsonType)
        ) { resp ->
            if (!resp.isSuccessful) throw ApiException("No se pudo guardar", resp.code)
        }
    }

    /** IDs de las publicaciones guardadas (para marcar los iconos en el feed). */
    suspend fun bookmarkedPostIds(): Result<Set<String>> = withContext(Dispatchers.IO) {
        // Each item wraps a post, and the id comes from post._id. Empty or missing ids are
        // skipped, and duplicates collapse in the Set.
        call("GET", "/api/bookmarks") { resp ->
            val json = JSONObject(resp.body?.string() ?: "{}")
            val items = json.optJSONArray("items") ?: return@call emptySet()
            (0 until items.length()).mapNotNull { i ->
                items.optJSONObject(i)?.optJSONObject("post")?.optString("_id")?.takeIf { it.isNotEmpty() }
            }.toSet()
        }
    }

    // --- Respuestas / comentarios --------------------------------------------

    data class Comment(
        val id: String,
        val text: String,
        val handle: String,
        val displayName: String = "",
        val avatar: String = "",
        val theme: String = "",
        val createdAt: String = ""
    )

    /**
     * An entry that is not an object still yields a Comment with every field empty, so the list
     * has one element per item.
     */
    suspend fun comments(postId: String): Result<List<Comment>> = withContext(Dispatchers.IO) {
        call("GET", "/api/posts/$postId/subposts") { resp ->
            val json = JSONObject(resp.body?.string() ?: "{}")
            val items = json.optJSONArray("items") ?: return@call emptyList()
            (0 until items.length()).map { i ->
                val o = items.optJSONObject(i)
                Comment(
                    id = o?.optString("_id") ?: "",
                    text = o?.optString("content") ?: "",
                    handle = o?.optString("handle") ?: "",
                    displayName = o?.optString("displayName") ?: "",
                    avatar = o?.optString("avatar") ?: "",
                    theme = o?.optString("theme") ?: "",
                    createdAt = o?.optString("createdAt") ?: ""
                )
            }
        }
    }

    suspend fun addComment(postId: String, text: String): Result<Comment> = withContext(Dispatchers.IO) {
        call(
            "POST", "/api/posts/$postId/subposts",
            JSONObject().put("content", text).toString().toRequestBody(jsonType)
        ) { resp ->
            val json = JSONObject(resp.body?.string() ?: "{}")
            if (!json.optBoolean("ok")) throw ApiException(json.optString("error", "No se pudo comentar"), resp.code)
            // A reply that is ok but lacks subpost gives a Comment holding only the sent text.
            // avatar and theme are not taken from the reply.
            val s = json.optJSONObject("subpost") ?: return@call Comment("", text, "")
            Comment(
                id = s.optString("_id"), text = s.optString("content"),
                handle = s.optString("handle"), displayName = s.optString("displayName"),
                createdAt = s.optString("createdAt")
            )
        }
    }

    // --- Canales: crear --------------------------------------------------------

    data class Community(
        val id: String,
        val name: String,
        val slug: String
    )

    /**
     * A missing items array gives an empty list. Non-object entries are skipped, while entries
     * with empty fields are kept.
     */
    suspend fun myCommunities(): Result<List<Community>> = withContext(Dispatchers.IO) {
        call("GET", "/api/communities/mine") { resp ->
            val json = JSONObject(resp.body?.string() ?: "{}")
            val items = json.optJSONArray("items") ?: return@call emptyList()
            (0 until items.length()).mapNotNull { i ->
                items.optJSONObject(i)?.let {
                    Community(it.optString("_id"), it.optString("name"), it.optString("slug"))
                }
            }
        }
    }

    /**
     * The channel is always created with mode "open". Success is judged by the presence of a
     * channel object rather than by ok. The returned Channel keeps the default maxSpeakers,
     * participants and createdBy.
     */
    suspend fun createChannel(name: String, topic: String, communityId: String): Result<Channel> = withContext(Dispatchers.IO) {
        call(
            "POST", "/api/channels",
            JSONObject().apply {
                put("name", name); put("topic", topic); put("communityId", communityId); put("mode", "open")
            }.toString().toRequestBody(jsonType)
        ) { resp ->
            val json = JSONObject(resp.body?.string() ?: "{}")
            val ch = json.optJSONObject("channel") ?: throw ApiException(json.optString("error", "No se pudo crear el canal"), resp.code)
            Channel(
                code = ch.optString("code"),
                name = ch.optString("name"),
                topic = ch.optString("topic"),
                communityName = ch.optString("communityName"),
                mode = ch.optString("mode", "open")
            )
        }
    }

    // --- Motor HTTP ------------------------------------------------------------

    internal suspend fun <T> call(
        method: String,
        path: String,
        body: RequestBody? = null,
        parseErrors: Boolean = false,
        parse: (Response) -> T
    ): Result<T> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(settings.baseUrl + path)
                .apply {
                    // POST and PATCH require a body, so a missing one becomes an empty JSON-typed
                    // body. DELETE sends a body only when one is given. An unknown method throws
                    // ApiException, which the first catch returns as is.
                    when (method) {
                        "GET" -> get()
                        "POST" -> post(body ?: "".toRequestBody(jsonType))
                        "PATCH" -> patch(body ?: "".toRequestBody(jsonType))
                        "DELETE" -> if (body == null) delete() else delete(body)
                        else -> throw ApiException("Metodo no soportado: $method")
                    }
                    // The cookie is read on each request, so a token stored by storeSession
                    // applies from the next call on. No Cookie header is sent when the session is
                    // empty.
                    val cookie = session.cookieHeader()
                    if (cookie.isNotEmpty()) header("Cookie", cookie)
                    header("Accept", "application/json")
                }
                .build()
            // use() closes the response once parse returns, so parse must read the body inside the
            // lambda and must not keep the Response.
            http.newCall(request).await().use { resp ->
                // Los 401, y con parseErrors cualquier error, los procesa parse(); el resto
                // de errores salen como fallo con el mensaje del servidor.
                if (!resp.isSuccessful && resp.code != 401 && !parseErrors) {
                    // The error body may not be JSON; runCatching turns that case into null.
                    // Example: a 500 reply with an HTML body fails with "Error 500".
                    val payload = runCatching {
                        JSONObject(resp.body?.string() ?: "{}").optString("error")
                    }.getOrNull()?.takeIf { it.isNotEmpty() }
                    return@withContext Result.failure(ApiException(payload ?: "Error ${resp.code}", resp.code))
                }
                // Exceptions thrown by parse land in the catches below. An ApiException keeps its
                // status and flags.
                Result.success(parse(resp))
            }
        } catch (e: ApiException) {
            Result.failure(e)
        } catch (e: IOException) {
            // An IOException, whether from connecting or from reading the body, becomes the same
            // no-connection message, and its detail is dropped.
            Result.failure(ApiException("No hay conexion con el servidor"))
        } catch (e: Exception) {
            // Anything else, such as a JSONException from a malformed reply, keeps its own
            // message, or "Error inesperado" when it has none.
            Result.failure(ApiException(e.message ?: "Error inesperado"))
        }
    }

    /** Extrae el token de la cookie `enlace_session` (alta / crear PIN). */
    private fun Response.extractSessionCookie(): String {
        // Each Set-Cookie value is cut at the first ';' to drop attributes, then split at the
        // first '='. Example: "enlace_session=abc; Path=/" gives "abc". The first matching cookie
        // wins, and no match gives an empty string.
        for (raw in headers.values("Set-Cookie")) {
            val first = raw.substringBefore(';')
            val eq = first.indexOf('=')
            if (eq != -1 && first.substring(0, eq).trim() == "enlace_session") {
                return first.substring(eq + 1).trim()
            }
        }
        return ""
    }
}

/**
 * Bridges OkHttp's callback API to a suspend call. enqueue runs the request on OkHttp's own
 * threads, and the coroutine resumes with the Response or the IOException.
 */
internal suspend fun Call.await(): Response =
    suspendCancellableCoroutine { continuation ->
        enqueue(
            object : Callback {
                override fun onFailure(
                    call: Call,
                    error: IOException,
                ) {
                    // Once the coroutine is cancelled it has already completed, so the failure is
                    // dropped instead of being resumed.
                    if (continuation.isCancelled) return
                    continuation.resumeWithException(error)
                }

                override fun onResponse(
                    call: Call,
                    response: Response,
                ) {
                    // A coroutine cancelled meanwhile never gets the response, so it is closed here.
                    continuation.resume(response) { _, value, _ -> value.close() }
                }
            },
        )
        // Cancelling the coroutine cancels the HTTP call. runCatching keeps an exception from
        // cancel() out of the cancellation handler.
        continuation.invokeOnCancellation { runCatching { cancel() } }
    }
