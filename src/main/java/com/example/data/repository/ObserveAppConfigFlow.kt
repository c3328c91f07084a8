package com.example.data.repository

import com.example.data.model.AppConfigState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveAppConfigFlow(
    private val upstream: Flow<AppConfigState>,
    private val repository: LocalAndSupabaseWorkChatRepository
) : Flow<AppConfigState> {
    override suspend fun collect(collector: FlowCollector<AppConfigState>) {
        // isSupabaseConfigured is re-read from the client on every upstream emission, replacing
        // whatever value upstream carried.
        upstream.collect { config ->
            collector.emit(config.copy(isSupabaseConfigured = repository.supabaseClient.isConfigured()))
        }
    }
}
