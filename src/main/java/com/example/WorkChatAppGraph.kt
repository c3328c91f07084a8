/*
 * Lazily builds one shared repository for the process, wiring the local database DAO, preferences,
 * remote client and notification helper together. After the first call, getRepository returns the
 * cached instance.
 */
package com.example

import android.content.Context
import com.example.data.local.WorkChatDatabase
import com.example.data.local.WorkChatPreferences
import com.example.data.remote.SupabaseRestClient
import com.example.data.repository.LocalAndSupabaseWorkChatRepository
import com.example.data.repository.WorkChatRepository
import com.example.notifications.WorkChatNotificationHelper

object WorkChatAppGraph {

    /**
     * Volatile so a thread reading outside the lock sees a fully published instance.
     */
    @Volatile
    private var repositoryInstance: WorkChatRepository? = null

    fun getRepository(context: Context): WorkChatRepository {
        return repositoryInstance ?: synchronized(this) {
            // Checked again under the lock so two racing callers cannot build two repositories.
            repositoryInstance ?: buildRepository(context.applicationContext).also { repositoryInstance = it }
        }
    }

    private fun buildRepository(appContext: Context): WorkChatRepository {
        val database = WorkChatDatabase.getInstance(appContext)
        val preferences = WorkChatPreferences(appContext)
        val remote = SupabaseRestClient()
        val notifications = WorkChatNotificationHelper(appContext)
        return LocalAndSupabaseWorkChatRepository(
            dao = database.workChatDao(),
            preferences = preferences,
            supabaseClient = remote,
            notificationHelper = notifications,
        )
    }
}
