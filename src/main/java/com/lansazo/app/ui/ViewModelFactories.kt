/*
 * Three factories, each building its own view model with the App passed in. Each ignores the
 * requested modelClass and casts unchecked, so each must only be used where its own view-model
 * type is requested.
 */
package com.lansazo.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lansazo.app.App

/**
 * Any modelClass gives a LoginViewModel. A different requested type fails only at the caller's
 * cast.
 */
class LoginViewModelFactory(private val app: App) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LoginViewModel(app) as T
}

class ChannelsViewModelFactory(private val app: App) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ChannelsViewModel(app) as T
}

class RoomViewModelFactory(private val app: App) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = RoomViewModel(app) as T
}
