/*
 * Defines the Room database with its four DAO accessors and its schema migrations, and hands out
 * one cached instance per database file. The file name comes from an active scope key kept in
 * shared preferences. activate writes the key, scope reads it, and get picks the file from it on
 * each call. forScope and local open fixed files without touching the stored key. All opens go
 * through named, which builds each file once, registers every migration, and keeps the instance
 * for the rest of the process.
 */
package com.norrovel.app

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import org.json.JSONObject

abstract class NorroVelDatabase : RoomDatabase() {
    abstract fun notes(): NoteDao
    abstract fun attachments(): AttachmentDao
    abstract fun metadata(): LibraryMetadataDao
    abstract fun transfers(): AttachmentTransferDao

    companion object {
        /**
         * Cache of open databases keyed by file name, only touched inside blocks synchronized on
         * the companion.
         */
        private val instances = mutableMapOf<String, NorroVelDatabase>()
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS keeps the step from failing when a table of that name is already
                // there.
                db.execSQL("CREATE TABLE IF NOT EXISTS notebooks (id TEXT NOT NULL, name TEXT NOT NULL, PRIMARY KEY(id))")
                db.execSQL("CREATE TABLE IF NOT EXISTS note_preferences (noteId TEXT NOT NULL, favorite INTEGER NOT NULL, PRIMARY KEY(noteId))")
            }
        }
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE notes ADD COLUMN remoteVersion TEXT DEFAULT NULL")
            }
        }
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS note_tags (noteId TEXT NOT NULL, name TEXT NOT NULL, PRIMARY KEY(noteId,name))")
                db.execSQL("CREATE TABLE IF NOT EXISTS tasks (id TEXT NOT NULL, title TEXT NOT NULL, due INTEGER, completed INTEGER NOT NULL, PRIMARY KEY(id))")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE tasks ADD COLUMN remoteId TEXT")
                db.execSQL("ALTER TABLE tasks ADD COLUMN remoteSnapshot TEXT")
                // SQLite needs a default to add a NOT NULL column, so every existing task starts
                // in state 'local'.
                db.execSQL("ALTER TABLE tasks ADD COLUMN state TEXT NOT NULL DEFAULT 'local'")
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both tables gain the same two nullable columns, and existing rows read null for
                // each.
                listOf("notes", "notebooks").forEach { table ->
                    db.execSQL("ALTER TABLE $table ADD COLUMN permission TEXT")
                    db.execSQL("ALTER TABLE $table ADD COLUMN owner TEXT")
                }
            }
        }

        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE notebooks ADD COLUMN remoteMissing INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The defaults -1 and '' stay on rows that have no usable snapshot.
                db.execSQL("ALTER TABLE tasks ADD COLUMN priority INTEGER NOT NULL DEFAULT -1")
                db.execSQL("ALTER TABLE tasks ADD COLUMN comment TEXT NOT NULL DEFAULT ''")
                // Fill the new columns from each task's stored remote snapshot; unparsable snapshots are skipped.
                db.query("SELECT id, remoteSnapshot FROM tasks WHERE remoteSnapshot IS NOT NULL").use { rows ->
                    while (rows.moveToNext()) {
                            // A malformed snapshot makes JSONObject throw, which becomes null and
                            // leaves that row at the defaults. For {"priority":2,"comment":null}
                            // the row gets priority 2 and comment '', since a JSON null comment is
                            // mapped to empty text.
                            runCatching { JSONObject(rows.getString(1)) }
                                .getOrNull()
                                ?.let { snapshot ->
                                    db.execSQL(
                                        "UPDATE tasks SET priority=?, comment=? WHERE id=?",
                                        arrayOf(
                                            snapshot.optInt("priority", -1),
                                            snapshot.takeIf { !it.isNull("comment") }?.optString("comment", "").orEmpty(),
                                            rows.getString(0)
                                        )
                                    )
                                }
                    }
                }
            }
        }

        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Removes the tasks table with all its rows, including the columns added by the
                // earlier steps.
                db.execSQL("DROP TABLE IF EXISTS tasks")
            }
        }

        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS note_tags")
            }
        }

        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS attachment_transfers (id TEXT NOT NULL PRIMARY KEY, attachmentId TEXT NOT NULL, direction TEXT NOT NULL, state TEXT NOT NULL, attempts INTEGER NOT NULL, message TEXT)")
            }
        }

        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE notes ADD COLUMN createdAt INTEGER")
            }
        }

        /**
         * Returns the stored scope key, or null before any activate call.
         */
        fun scope(context: Context): String? =
            context.getSharedPreferences("norrovel.scope", Context.MODE_PRIVATE).getString("active", null)

        /**
         * Accepts only 64 lowercase hex characters and writes synchronously with commit, throwing
         * if the write fails. Instances already opened stay cached.
         */
        fun activate(context: Context, key: String) {
            require(Regex("[a-f0-9]{64}").matches(key))
            check(context.getSharedPreferences("norrovel.scope", Context.MODE_PRIVATE).edit().putString("active", key).commit())
        }

        /**
         * With no active scope this opens the shared "norrovel.db"; once a scope is set, each
         * distinct key gets its own "norrovel-<key>.db" file.
         */
        fun get(context: Context) = synchronized(this) {
            // Preferences are read on every call, so a newly activated key takes effect on the
            // next get.
            named(context, scope(context)?.let { "norrovel-$it.db" } ?: "norrovel.db")
        }

        /**
         * A per-device file that ignores the active scope.
         */
        fun local(context: Context) = named(context, "norrovel-device.db")

        /**
         * Opens the given key's file without making it the active scope.
         */
        fun forScope(context: Context, key: String): NorroVelDatabase {
            require(Regex("[a-f0-9]{64}").matches(key))
            return named(context, "norrovel-$key.db")
        }

        internal fun named(context: Context, name: String) = synchronized(this) {
            // The first call for a name builds the instance with the application context, and
            // later calls return that instance whatever context they pass. Room chains the
            // registered steps in order, so a file at version 3 runs 3→4, then 4→5 and onward up
            // to the declared version.
            instances.getOrPut(name) {
                Room.databaseBuilder(context.applicationContext, NorroVelDatabase::class.java, name)
                    .addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8,
                        MIGRATION_8_9,
                        MIGRATION_9_10,
                        MIGRATION_10_11,
                        MIGRATION_11_12
                    ).build()
            }
        }
    }
}
