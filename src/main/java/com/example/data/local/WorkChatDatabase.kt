/*
 * Room database over the channel and post tables; getInstance builds it once on first use and
 * returns that same object thereafter.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.data.model.ChannelEntity
import com.example.data.model.PostEntity

@Database(entities = [ChannelEntity::class, PostEntity::class], version = 1, exportSchema = false)
abstract class WorkChatDatabase : RoomDatabase() {
    abstract fun workChatDao(): WorkChatDao

    companion object {
        @Volatile
        private var instance: WorkChatDatabase? = null

        /** One database per process, built from the application context. */
        fun getInstance(context: Context): WorkChatDatabase {
            // The unlocked read of the volatile field skips locking once the database is built;
            // the second check inside synchronized stops two threads that both saw null from
            // building two databases.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    WorkChatDatabase::class.java,
                    "wohchat.db",
                ).build().also { instance = it }
            }
        }
    }
}
