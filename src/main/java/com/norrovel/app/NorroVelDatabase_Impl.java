/*
 * Supplies the Room database for notes, attachments, notebooks, per-note favorites and attachment
 * transfers. Its open delegate creates, drops and validates those five tables at schema version
 * 12. An invalidation tracker watches the same tables, and each of the four DAOs is built on first
 * use. The same five table names appear in createAllTables, dropAllTables, onValidateSchema, the
 * tracker and clearAllTables, so adding or renaming a table means keeping all of them in step.
 */
package com.norrovel.app;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NorroVelDatabase_Impl extends NorroVelDatabase {
  // Each DAO is built on first use and then reused. Because the field is volatile, a DAO assigned
  // inside the lock is seen by threads that read it on the unlocked fast path.
  private volatile NoteDao _noteDao;

  private volatile AttachmentDao _attachmentDao;

  private volatile LibraryMetadataDao _libraryMetadataDao;

  private volatile AttachmentTransferDao _attachmentTransferDao;

  // Version 12 is where MIGRATION_11_12 ends. A new file gets these tables directly; an older one
  // reaches the same shape through the migration chain, and onValidateSchema checks both.
  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Room compares the identity string stored in room_master_table with these two strings when it
    // opens a file and refuses a file that matches neither. The value that createAllTables inserts
    // must therefore stay the same as the one passed here.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(12, "9a85a245695721c469094c3fd6dd50e4", "9a85a245695721c469094c3fd6dd50e4") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Each column here has a matching TableInfo.Column in onValidateSchema. A type,
        // nullability or key change made in only one of the two places makes validation fail on
        // open.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `notes` (`id` TEXT NOT NULL, `parentId` TEXT, `title` TEXT NOT NULL, `html` TEXT NOT NULL, `remoteModified` INTEGER, `localModified` INTEGER NOT NULL, `syncState` TEXT NOT NULL, `remoteVersion` TEXT DEFAULT NULL, `permission` TEXT, `owner` TEXT, `createdAt` INTEGER, PRIMARY KEY(`id`))");
        // Notes, attachments and transfers refer to each other only through plain id columns. No
        // FOREIGN KEY clause is declared, so deleting a note leaves its attachment rows in the
        // database.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `attachments` (`id` TEXT NOT NULL, `noteId` TEXT NOT NULL, `name` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `size` INTEGER NOT NULL, `localRelativePath` TEXT, `remoteRef` TEXT, `state` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // remoteMissing holds the Boolean as INTEGER, and DEFAULT 0 means a row inserted without
        // it reads as not missing.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `notebooks` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `permission` TEXT, `owner` TEXT, `remoteMissing` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
        // The key is noteId, so each note has at most one preference row. A note with no row is
        // treated as not a favorite by the Library screen.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `note_preferences` (`noteId` TEXT NOT NULL, `favorite` INTEGER NOT NULL, PRIMARY KEY(`noteId`))");
        // attempts is a NOT NULL integer and message is the only optional column, so every
        // transfer row needs a direction, a state and an attempt count.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `attachment_transfers` (`id` TEXT NOT NULL, `attachmentId` TEXT NOT NULL, `direction` TEXT NOT NULL, `state` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `message` TEXT, PRIMARY KEY(`id`))");
        // room_master_table keeps the identity string in a single fixed-id row. Because of INSERT
        // OR REPLACE, recreating the tables overwrites that row instead of adding a second one.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9a85a245695721c469094c3fd6dd50e4')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the five entity tables are dropped; room_master_table stays. Its row is written
        // again when createAllTables runs after the drop.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `notes`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `attachments`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `notebooks`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `note_preferences`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `attachment_transfers`");
      }

      // Nothing extra runs on a fresh file, because createAllTables has already written the tables
      // and the identity row.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Starts change tracking on each opened connection, so flows over these tables run their
        // queries again after writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes Room's FTS content-sync triggers, if there are any, before the migrations run.
        // onPostMigrate adds nothing back.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Each table must match the entity: column names, affinities, NOT NULL and primary key. The
      // defaults are checked only where the migrations set one (remoteVersion, remoteMissing).
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // The capacity of 11 is the number of columns. TableInfo.equals compares this map by
        // column name with the columns read from the file, so their order does not matter, but
        // every name must be present.
        final Map<String, TableInfo.Column> _columnsNotes = new HashMap<String, TableInfo.Column>(11);
        // In each Column, the third argument is NOT NULL and the fourth is the position in the
        // primary key: 1 for id and 0 for the other columns.
        _columnsNotes.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("parentId", new TableInfo.Column("parentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("html", new TableInfo.Column("html", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("remoteModified", new TableInfo.Column("remoteModified", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("localModified", new TableInfo.Column("localModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("syncState", new TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("remoteVersion", new TableInfo.Column("remoteVersion", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("permission", new TableInfo.Column("permission", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("owner", new TableInfo.Column("owner", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both sets are empty, so the notes table is expected to have no foreign keys and no
        // indices.
        final Set<TableInfo.ForeignKey> _foreignKeysNotes = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesNotes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotes = new TableInfo("notes", _columnsNotes, _foreignKeysNotes, _indicesNotes);
        // Reads the table's current shape from the open connection.
        final TableInfo _existingNotes = TableInfo.read(connection, "notes");
        // The first table that does not match returns a failure, with the expected and found
        // shapes in the message; the tables after it are not checked.
        if (!_infoNotes.equals(_existingNotes)) {
          return new RoomOpenDelegate.ValidationResult(false, "notes(com.norrovel.app.NoteEntity).\n"
                  + " Expected:\n" + _infoNotes + "\n"
                  + " Found:\n" + _existingNotes);
        }
        // Attachments use the same pattern with eight columns; size is a NOT NULL INTEGER and the
        // two location columns are optional.
        final Map<String, TableInfo.Column> _columnsAttachments = new HashMap<String, TableInfo.Column>(8);
        _columnsAttachments.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("noteId", new TableInfo.Column("noteId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("mimeType", new TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("localRelativePath", new TableInfo.Column("localRelativePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("remoteRef", new TableInfo.Column("remoteRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachments.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysAttachments = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesAttachments = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAttachments = new TableInfo("attachments", _columnsAttachments, _foreignKeysAttachments, _indicesAttachments);
        final TableInfo _existingAttachments = TableInfo.read(connection, "attachments");
        if (!_infoAttachments.equals(_existingAttachments)) {
          return new RoomOpenDelegate.ValidationResult(false, "attachments(com.norrovel.app.AttachmentEntity).\n"
                  + " Expected:\n" + _infoAttachments + "\n"
                  + " Found:\n" + _existingAttachments);
        }
        // Notebooks have five columns; permission and owner are optional, as they are on notes.
        final Map<String, TableInfo.Column> _columnsNotebooks = new HashMap<String, TableInfo.Column>(5);
        _columnsNotebooks.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotebooks.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotebooks.put("permission", new TableInfo.Column("permission", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotebooks.put("owner", new TableInfo.Column("owner", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotebooks.put("remoteMissing", new TableInfo.Column("remoteMissing", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysNotebooks = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesNotebooks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotebooks = new TableInfo("notebooks", _columnsNotebooks, _foreignKeysNotebooks, _indicesNotebooks);
        final TableInfo _existingNotebooks = TableInfo.read(connection, "notebooks");
        if (!_infoNotebooks.equals(_existingNotebooks)) {
          return new RoomOpenDelegate.ValidationResult(false, "notebooks(com.norrovel.app.NotebookEntity).\n"
                  + " Expected:\n" + _infoNotebooks + "\n"
                  + " Found:\n" + _existingNotebooks);
        }
        // note_preferences has two columns, noteId as the key and favorite as a NOT NULL INTEGER
        // flag.
        final Map<String, TableInfo.Column> _columnsNotePreferences = new HashMap<String, TableInfo.Column>(2);
        _columnsNotePreferences.put("noteId", new TableInfo.Column("noteId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotePreferences.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysNotePreferences = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesNotePreferences = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotePreferences = new TableInfo("note_preferences", _columnsNotePreferences, _foreignKeysNotePreferences, _indicesNotePreferences);
        final TableInfo _existingNotePreferences = TableInfo.read(connection, "note_preferences");
        if (!_infoNotePreferences.equals(_existingNotePreferences)) {
          return new RoomOpenDelegate.ValidationResult(false, "note_preferences(com.norrovel.app.NotePreference).\n"
                  + " Expected:\n" + _infoNotePreferences + "\n"
                  + " Found:\n" + _existingNotePreferences);
        }
        // attachment_transfers has six columns, with message the only optional one.
        final Map<String, TableInfo.Column> _columnsAttachmentTransfers = new HashMap<String, TableInfo.Column>(6);
        _columnsAttachmentTransfers.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachmentTransfers.put("attachmentId", new TableInfo.Column("attachmentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachmentTransfers.put("direction", new TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachmentTransfers.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachmentTransfers.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachmentTransfers.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysAttachmentTransfers = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesAttachmentTransfers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAttachmentTransfers = new TableInfo("attachment_transfers", _columnsAttachmentTransfers, _foreignKeysAttachmentTransfers, _indicesAttachmentTransfers);
        final TableInfo _existingAttachmentTransfers = TableInfo.read(connection, "attachment_transfers");
        if (!_infoAttachmentTransfers.equals(_existingAttachmentTransfers)) {
          return new RoomOpenDelegate.ValidationResult(false, "attachment_transfers(com.norrovel.app.AttachmentTransferEntity).\n"
                  + " Expected:\n" + _infoAttachmentTransfers + "\n"
                  + " Found:\n" + _existingAttachmentTransfers);
        }
        // Reached only when all five tables match.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  // Every table a flow reads is tracked, so a write to any of them re-runs the flows that name it.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: there are no FTS shadow tables and no views, so each name below is
    // tracked as an ordinary table.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "notes", "attachments", "notebooks", "note_preferences", "attachment_transfers");
  }

  @Override
  public void clearAllTables() {
    // Deletes the rows of these five tables but keeps the tables themselves and room_master_table.
    super.performClear(false, "notes", "attachments", "notebooks", "note_preferences", "attachment_transfers");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Lists, for each DAO, the converter classes its implementation asks for, so Room can match
    // them to converters supplied when the database is built.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(NoteDao.class, NoteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AttachmentDao.class, AttachmentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LibraryMetadataDao.class, LibraryMetadataDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AttachmentTransferDao.class, AttachmentTransferDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // This set is empty, so no auto-migration needs a spec object.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // There are no auto-migrations; upgrades come from the migrations given to the builder, such
    // as the chain that ends at version 12.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  @NonNull
  public NoteDao notes() {
    // This is double-checked locking. The unlocked read skips synchronization once the DAO exists,
    // and the second check inside the lock stops two threads that both passed the first check from
    // building two instances.
    if (_noteDao != null) {
      return _noteDao;
    } else {
      synchronized(this) {
        if(_noteDao == null) {
          _noteDao = new NoteDao_Impl(this);
        }
        return _noteDao;
      }
    }
  }

  @Override
  @NonNull
  public AttachmentDao attachments() {
    // Same double-checked pattern as notes(), guarding the attachments DAO.
    if (_attachmentDao != null) {
      return _attachmentDao;
    } else {
      synchronized(this) {
        if(_attachmentDao == null) {
          _attachmentDao = new AttachmentDao_Impl(this);
        }
        return _attachmentDao;
      }
    }
  }

  @Override
  @NonNull
  public LibraryMetadataDao metadata() {
    // Same pattern again; this metadata DAO supplies the notebooks flow that the Library upload
    // dialog reads.
    if (_libraryMetadataDao != null) {
      return _libraryMetadataDao;
    } else {
      synchronized(this) {
        if(_libraryMetadataDao == null) {
          _libraryMetadataDao = new LibraryMetadataDao_Impl(this);
        }
        return _libraryMetadataDao;
      }
    }
  }

  @Override
  @NonNull
  public AttachmentTransferDao transfers() {
    // Same pattern for the transfer DAO; all four getters lock on this database object.
    if (_attachmentTransferDao != null) {
      return _attachmentTransferDao;
    } else {
      synchronized(this) {
        if(_attachmentTransferDao == null) {
          _attachmentTransferDao = new AttachmentTransferDao_Impl(this);
        }
        return _attachmentTransferDao;
      }
    }
  }
}
