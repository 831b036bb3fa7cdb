package ru.valvotra.vpn.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** DataStore, в котором [AuthTokenManager] держит JWT. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")
