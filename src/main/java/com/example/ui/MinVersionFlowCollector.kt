package com.example.ui

import com.example.data.model.AppConfigState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps the downstream collector so every emitted [AppConfigState] is reduced
 * to a plain `Boolean` (true when version code 1 is below the config's
 * `minVersionCode`). This is the mapping half of [MinVersionFlow].
 */
internal class MinVersionFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<AppConfigState> {
    override suspend fun emit(value: AppConfigState) {
        // Strict comparison: a minVersionCode of 1 or lower gives false.
        downstream.emit(1 < value.minVersionCode)
    }
}
