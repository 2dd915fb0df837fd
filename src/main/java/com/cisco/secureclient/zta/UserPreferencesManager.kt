/*
 * Keeps two one-way boolean flags, enrollment done and VPN disclosure shown, in a Preferences
 * DataStore and exposes each as a Flow that reads false until its setter has run. Both keys are
 * named by string resources, so the stored names follow those resources.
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
 * A top-level delegate gives every Context one shared DataStore for this file; DataStore rejects
 * two active instances on the same file in one process.
 */
val Context.dataStore by preferencesDataStore(name = "user_preferences")

class UserPreferencesManager(private val mContext: Context) {

    // Define the preference keys
    private val enrollmentCompleteKey = booleanPreferencesKey(ContextCompat.getString(mContext, R.string.enrollment_complete))
    private val vpnDisclosureKey = booleanPreferencesKey(ContextCompat.getString(mContext, R.string.vpn_disclosure))

    // Flow to get enrollment status
    val enrollmentCompleteFlow: Flow<Boolean> = mContext.dataStore.data.map { preferences ->
        preferences[enrollmentCompleteKey] ?: false
    }

    // Flow to get vpnDisclosure status
    val vpnDisclosureFlow: Flow<Boolean> = mContext.dataStore.data.map { preferences ->
        preferences[vpnDisclosureKey] ?: false
    }

    // Function to set enrollment complete
    suspend fun setEnrollmentComplete() {
        // The edit runs as one atomic write and suspends until it is saved, after which both Flows
        // emit again.
        mContext.dataStore.edit { preferences ->
            preferences[enrollmentCompleteKey] = true
        }
    }

    // Like setEnrollmentComplete, this writes only true, so the flag has no reset here.
    suspend fun setVpnDisclosureDone() {
        mContext.dataStore.edit { preferences ->
            preferences[vpnDisclosureKey] = true
        }
    }
}
