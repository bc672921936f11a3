package com.lansazo.app

import android.app.Application
import com.lansazo.app.core.ApiClient
import com.lansazo.app.core.AppSettings
import com.lansazo.app.core.RemoteConfig
import com.lansazo.app.core.SessionStore

/**
 * Base de la app: crea los objetos compartidos (ajustes, sesión, api, config remota).
 * Cada app especializa los suyos en [onAppReady].
 */
open class App : Application() {

    lateinit var settings: AppSettings
        protected set
    lateinit var session: SessionStore
        protected set
    lateinit var api: ApiClient
        protected set
    lateinit var remoteConfig: RemoteConfig
        protected set

    override fun onCreate() {
        super.onCreate()
        settings = AppSettings(this)
        session  = SessionStore(this)
        // Built after settings and session because it takes both; reordering these lines would
        // read an uninitialised lateinit property.
        api      = ApiClient(settings, session)
        remoteConfig = RemoteConfig(this)
        // Runs last, so overrides can use all four properties.
        onAppReady()
    }

    /** Hook para que cada app añada lo suyo (p.ej. ChannelSession, factory WebRTC). */
    protected open fun onAppReady() {}
}
