package com.lansazo.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansazo.app.App
import com.lansazo.app.TalkiesApp
import com.lansazo.app.audio.ChannelSession
import com.lansazo.app.service.CallService
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// The room screen: owns the room while it's on screen.
//
// Joining starts the ChannelSession and the CallService. The talk button,
// mode switch, and delete-channel action all route through here.
class RoomViewModel(private val app: App) : ViewModel() {

    /**
     * Throws ClassCastException unless app is a TalkiesApp.
     */
    private val session = (app as TalkiesApp).channelSession
    val state: StateFlow<ChannelSession.RoomState> = session.state

    fun join(code: String, name: String) {
        val current = session.state.value
        if (current.active && current.channelCode == code) {
            // Already in this room: just (re)start the service, don't tear down.
            CallService.start(app, name)
            return
        }
        if (current.active) {
            // Switching rooms: clean up first.
            session.leave()
            CallService.stop(app)
        }
        session.start(code)
        CallService.start(app, name)
    }

    fun leave() {
        session.leave()
        CallService.stop(app)
    }

    fun setTalking(talking: Boolean) = session.setTalking(talking)

    fun toggleMode() {
        // Any mode other than "ptt", including an unexpected value, switches to "ptt" rather than
        // "open".
        val next =
            if (session.state.value.mode == ChannelSession.MODE_PTT) ChannelSession.MODE_OPEN else ChannelSession.MODE_PTT
        session.requestModeChange(next)
    }

    // Deletes the channel server-side; on success leaves the room and reports
    // no error, otherwise reports the failure message.
    fun deleteChannel(onDeleted: (error: String?) -> Unit) {
        viewModelScope.launch {
            // The channel code is read when the coroutine runs, not when deleteChannel is called.
            val r = app.api.deleteChannel(session.state.value.channelCode)
            if (r.isSuccess) {
                // The room is left only after the server confirms deletion; on failure the session
                // and service keep running.
                leave()
                onDeleted(null)
            } else {
                onDeleted(r.exceptionOrNull()?.message)
            }
        }
    }
}
