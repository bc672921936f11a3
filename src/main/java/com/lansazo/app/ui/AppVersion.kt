package com.lansazo.app.ui

import com.lansazo.app.BuildConfig

/** The installed version name, shown on the login screen. */
fun getAppVersion(): String = BuildConfig.VERSION_NAME
