/*
 * Declares one Preferences DataStore per process, saved under the name "sousdey_ticket", reached
 * from any Context.
 */
package com.belmedor.app

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.ticketDataStore: DataStore<Preferences> by preferencesDataStore(name = "sousdey_ticket")
