/*
 * Creates a channel in a community and maps the returned "channel" object to a Channel. A false or
 * missing "ok" flag, or a missing channel object, raises ApiException.
 */
package com.lansazo.app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun ApiClient.createChannel(name: String, topic: String, communityId: String): Result<ApiClient.Channel> = withContext(Dispatchers.IO) {
    call("POST", "/api/channels", JSONObject().put("name", name).put("topic", topic).put("communityId", communityId).toString().toRequestBody(jsonType)) { r ->
        val j = JSONObject(r.body?.string() ?: "{}")
        if (!j.optBoolean("ok")) throw ApiException(j.optString("error", "No se pudo crear el canal"))
        val c = j.optJSONObject("channel") ?: throw ApiException("Respuesta invalida")
        // The participant count is set to 0 rather than read from the reply, mode defaults to
        // "open", maxSpeakers defaults to 1, and an empty createdBy becomes null.
        ApiClient.Channel(
            code = c.optString("code"), name = c.optString("name"), topic = c.optString("topic"),
            communityName = c.optString("communityName"), mode = c.optString("mode", "open"),
            maxSpeakers = c.optInt("maxSpeakers", 1),
            participants = 0,
            createdBy = c.optString("createdBy").takeIf { it.isNotEmpty() },
        )
    }
}
