/*
 * Sends a bookmark action for one post, passing the action string through as given.
 */
package com.lansazo.app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Guardar / quitar un post de los marcadores. */
suspend fun ApiClient.bookmark(postId: String, action: String): Result<Unit> = withContext(Dispatchers.IO) {
    // Success means the reply has no non-empty "error", so a missing or empty body parses as "{}"
    // and succeeds.
    call("POST", "/api/bookmarks",
        JSONObject().put("linkId", postId).put("action", action).toString().toRequestBody(jsonType)) { JSONObject(it.body?.string() ?: "{}").let { j -> if (j.optString("error").isNotEmpty()) throw ApiException(j.optString("error")) } }
}
