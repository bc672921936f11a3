/*
 * Posts a comment as a subpost of the given post on the IO dispatcher and builds a Comment from
 * the "subpost" object in the reply.
 */
package com.lansazo.app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun ApiClient.addComment(text: String, postId: String): Result<ApiClient.Comment> = withContext(Dispatchers.IO) {
    call(
        "POST", "/api/posts/$postId/subposts",
        JSONObject().put("text", text).toString().toRequestBody(jsonType),
    ) { r ->
        val json = JSONObject(r.body?.string() ?: "{}")
        // A reply without a "subpost" object counts as failure, and its "error" text or a fixed
        // message goes into the ApiException.
        val sp = json.optJSONObject("subpost")
            ?: throw ApiException(json.optString("error", "No se pudo comentar"))
        ApiClient.Comment(
            id = sp.optString("_id"),
            text = sp.optString("content", text),
            handle = sp.optString("handle"),
            displayName = sp.optString("displayName"),
            avatar = sp.optString("avatar"),
            theme = sp.optString("theme"),
        )
    }
}
