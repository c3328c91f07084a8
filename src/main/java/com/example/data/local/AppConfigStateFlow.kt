/*
 * Cold flow: each collect call starts a fresh upstream Preferences collection, mapping every
 * snapshot through AppConfigStateCollector into the caller's collector.
 */
package com.example.data.local

import com.example.data.model.AppConfigState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AppConfigStateFlow(private val flow: Flow<Preferences>) : Flow<AppConfigState> {
    override suspend fun collect(collector: FlowCollector<AppConfigState>) {
        flow.collect(AppConfigStateCollector(collector))
    }
}
