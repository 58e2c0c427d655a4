/*
 * Room database over the PatrolLog and Request tables, with Date fields stored through Converters,
 * handed out as one shared instance.
 */
package co.zaldaza.android.util.patrol.log

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [PatrolLog::class, Request::class], version = 1)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun dao(): DaoImpl

    companion object {
        private var mAppDatabase: AppDatabase? = null

        /**
         * Synchronized so concurrent first calls build one instance; the application context keeps
         * the cached database from holding an activity.
         */
        @Synchronized
        fun getInstance(context: Context): AppDatabase {
            if (mAppDatabase == null) {
                mAppDatabase = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "patrol-db").build()
            }
            return mAppDatabase!!
        }
    }
}
