/*
 * Keeps the verbose-logging boolean in its own DataStore file, exposed as a Flow that defaults to
 * false, with a setter that writes either value.
 */
package com.cisco.secureclient.zta

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The file name differs from user_preferences, so this DataStore does not clash with dataStore.
 */
val Context.dataStore2 by preferencesDataStore(name = "user_preferences2")

class UserPreferencesManager2(private val mContext: Context) {

    // Define the preference keys
    private val verboseLoggingKey = booleanPreferencesKey(ContextCompat.getString(mContext, R.string.verbose_logging_enabled))

    // Flow to get verbose logging status
    val verboseLoggingFlow: Flow<Boolean> = mContext.dataStore2.data.map { preferences ->
        preferences[verboseLoggingKey] ?: false
    }

    // This setter stores the given value rather than always true, so logging can be switched off
    // again; verboseLoggingFlow emits the new value after the edit completes.
    suspend fun setVerboseLogging(isChecked: Boolean) {
        mContext.dataStore2.edit { preferences ->
            preferences[verboseLoggingKey] = isChecked
        }
    }
}
