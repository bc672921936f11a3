package com.lansazo.app.core

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * setMode, setPin and verifyPin all do their blocking work on Dispatchers.IO. A body that is
 * missing or has no "ok": true is treated as a failure.
 */
internal class ApiClient {
    suspend fun setMode(
        code: String,
        mode: String,
    ): Result<String> =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("mode", mode).toString().toRequestBody(jsonType)
            call("PATCH", "/api/channels/$code", body) { response ->
                val payload = JSONObject(response.body?.string() ?: "{}")
                if (!payload.optBoolean("ok")) {
                    throw ApiException(payload.optString("error", "No se pudo cambiar el modo"))
                }
                // Returns the mode the server reports, or the requested mode if the server omits
                // it.
                payload.optString("mode", mode)
            }
        }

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
            // Auth calls are signed, and storeSession runs only after the server confirms "ok".
            call("POST", "/api/auth/set-pin", body, signed = true) { response ->
                val payload = JSONObject(response.body?.string() ?: "{}")
                if (!payload.optBoolean("ok")) {
                    throw authException(response, payload, "No se pudo guardar el PIN")
                }
                storeSession(response, payload)
            }
        }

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
            call("POST", "/api/auth/verify-pin", body, signed = true) { response ->
                val payload = JSONObject(response.body?.string() ?: "{}")
                if (!payload.optBoolean("ok")) {
                    throw authException(response, payload, "PIN incorrecto")
                }
                storeSession(response, payload)
            }
        }
}

/**
 * Resumes with any Response, whatever its HTTP status. The caller reads and closes the body.
 */
internal suspend fun Call.await(): Response =
    suspendCancellableCoroutine { continuation ->
        enqueue(
            object : Callback {
                override fun onFailure(
                    call: Call,
                    error: IOException,
                ) {
                    // Calling cancel() from invokeOnCancellation makes OkHttp report an
                    // IOException here. The coroutine has already ended with a
                    // CancellationException, so this error is dropped.
                    if (continuation.isCancelled) return
                    continuation.resumeWithException(error)
                }

                override fun onResponse(
                    call: Call,
                    response: Response,
                ) {
                    continuation.resume(response)
                }
            },
        )
        // Cancelling the coroutine cancels the HTTP call. runCatching keeps a throwing cancel()
        // from escaping the handler.
        continuation.invokeOnCancellation { runCatching { cancel() } }
    }
