/*
 * Publishes a post to a community and parses the reply through parsePost. The post is marked
 * "image" and carries an images array when any image is given; otherwise it is marked "text".
 */
package com.lansazo.app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Publicar en una comunidad: title + content. */
suspend fun ApiClient.createPost(images: List<String>, title: String, content: String, communityId: String, topic: String): Result<ApiClient.Post> = withContext(Dispatchers.IO) {
    val body = JSONObject().put("type", if (images.isEmpty()) "text" else "image")
        .put("title", title).put("content", content).put("communityId", communityId).put("topic", topic)
    if (images.isNotEmpty()) body.put("images", JSONArray(images))
    call(
        "POST", "/api/posts",
        body.toString().toRequestBody(jsonType),
    ) { r ->
        val json = JSONObject(r.body?.string() ?: "{}")
        // The reply is the post itself, so an empty "_id" means failure, and a null from parsePost
        // is reported as an invalid response.
        if (json.optString("_id").isEmpty()) throw ApiException(json.optString("error", "No se pudo publicar"))
        parsePost(json) ?: throw ApiException("Respuesta invalida")
    }
}
