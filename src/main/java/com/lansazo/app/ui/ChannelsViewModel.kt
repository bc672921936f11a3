/*
 * Holds Compose-observable state for the channel list screen and fills it from coroutines in
 * viewModelScope that call app.api. Each call reports its outcome through onSuccess or onFailure
 * into the observable fields. The refresh and createChannel methods use a busy flag, so a call
 * made while one is pending is dropped. Channel session state comes from the app-wide session
 * rather than being kept here.
 */
package com.lansazo.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lansazo.app.App
import com.lansazo.app.TalkiesApp
import com.lansazo.app.audio.ChannelSession
import com.lansazo.app.core.ApiClient
import com.lansazo.app.service.CallService

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

/**
 * The app must be a TalkiesApp, or the cast in channelState throws when the model is built.
 */
class ChannelsViewModel(private val app: App) : ViewModel() {
    /** Mirrors the app-wide channel session state; does not own the session. */
    val channelState: StateFlow<ChannelSession.RoomState> =
        (app as TalkiesApp).channelSession.state
    var channels by mutableStateOf<List<ApiClient.Channel>>(emptyList())
        private set
    /**
     * True while a refresh request is in flight; refresh returns early while it is set.
     */
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    /**
     * Starts from the locally stored session handle; init may replace it with the server's value.
     */
    var handle by mutableStateOf(app.session.handle)
        private set
    var baseUrl by mutableStateOf(app.settings.baseUrl)
        private set

    var communities by mutableStateOf<List<ApiClient.Community>>(emptyList())
        private set
    var creating by mutableStateOf(false)
        private set
    var createError by mutableStateOf<String?>(null)

    init {
        // Refresh the handle from the server's view of the current user.
        viewModelScope.launch {
            // A null user leaves the handle unchanged, and a failed call is ignored.
            app.api.me()
                .onSuccess { user -> user?.let { handle = it.handle } }
        }
    }

    fun loadCommunities() {
        viewModelScope.launch {
            // Failures land in createError, so they show up alongside channel-creation errors.
            app.api.myCommunities()
                .onSuccess { communities = it }
                .onFailure { createError = it.message }
        }
    }

    fun createChannel(
        name: String,
        topic: String,
        communityId: String,
        onCreated: (ApiClient.Channel) -> Unit,
    ) {
        // A repeated call while a create is pending is ignored. The creating flag is cleared on
        // both outcomes, so a later call can proceed.
        if (creating) return
        creating = true
        createError = null
        viewModelScope.launch {
            app.api.createChannel(name, topic, communityId)
                .onSuccess { ch ->
                    creating = false
                    onCreated(ch)
                }
                .onFailure { e ->
                    creating = false
                    createError = e.message
                }
        }
    }

    /** Leaves the active channel and stops the call service. */
    fun leaveActiveChannel() {
        (app as TalkiesApp).channelSession.leave()
        CallService.stop(app)
    }

    fun refresh() {
        if (loading) return
        loading = true
        error = null
        viewModelScope.launch {
            app.api.channels()
                .onSuccess { channels = it }
                .onFailure { error = it.message }
            // Runs after either outcome, so refresh works again after a failed load.
            loading = false
        }
    }

    fun saveSettings(baseUrl: String, turnUrl: String, turnUser: String, turnPass: String, manifestUrl: String) {
        app.settings.baseUrl = baseUrl
        app.settings.appManifestUrl = manifestUrl
        app.settings.turnUrl = turnUrl
        app.settings.turnUsername = turnUser
        app.settings.turnCredential = turnPass
        // This is read back from settings rather than taken from the argument. Only baseUrl is
        // mirrored in observable state; the TURN and manifest values are not.
        this.baseUrl = app.settings.baseUrl
        // Reloads the channel list, but does nothing if a refresh is already running.
        refresh()
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            // The result is not inspected, so onDone runs once logout returns, whether it
            // succeeded or not.
            app.api.logout()
            onDone()
        }
    }
}
