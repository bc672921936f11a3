/*
 * Sends one reaction type for a post and returns Unit, reading nothing from the reply beyond its
 * "ok" flag.
 */
package com.lansazo.app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Reaccionar a un post. */
suspend fun ApiClient.react(type: String, postId: String): Result<Unit> = withContext(Dispatchers.IO) {
    call("POST", "/api/posts/$postId/react",
        JSONObject().put("type", type).toString().toRequestBody(jsonType)) { r ->
        val j = JSONObject(r.body?.string() ?: "{}")
        // An absent or false "ok" raises ApiException, and so does an empty body.
        if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "No se pudo reacting"))
    }
}
