package com.example.ui

import com.example.data.model.AppConfigState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [AppConfigState] of the upstream flow to whether its minimum
 * version code is higher than version code 1.
 */
internal class MinVersionFlow(
    private val upstream: Flow<AppConfigState>
) : Flow<Boolean> {
    /**
     * Each collect starts a fresh upstream collection, wrapped so every state becomes one Boolean.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(MinVersionFlowCollector(collector))
    }
}
