package ru.jalvitec.potok.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per process; duplicate "potok" instances would conflict.
 */
val Context.store: DataStore<Preferences> by preferencesDataStore("potok")
