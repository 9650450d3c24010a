/*
 * Maps NoteEntity objects to rows of the SQLite table `notes` and back, implementing NoteDao on
 * top of Room's RoomDatabase. Writes (upsert, delete, updateEncryptedBody) run as suspending calls
 * inside a write transaction, while all and get run as suspending reads on a read-only connection.
 * observeAll and searchNotes return Flows that re-run their query whenever the `notes` table is
 * reported changed, so a write made through the same database refreshes them. Every read maps
 * columns by name into the eleven-argument NoteEntity constructor, and every full-row write binds
 * the same eleven fields in the same column order. A schema change must therefore touch the SQL
 * text, the binders and the readers together.
 */
package com.norrovel.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Apart from its two final fields the class keeps no state between calls. Each method prepares a
 * fresh statement on the connection passed to its block and closes it before the block returns.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NoteDao_Impl implements NoteDao {
  // Each method reaches the database through this field, via DBUtil or FlowUtil. That is why
  // writes made here are seen by the invalidation tracking that drives the Flows from observeAll
  // and searchNotes.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every upsert call. It pairs a full-row INSERT with
  // a full-row UPDATE keyed by id.
  private final EntityUpsertAdapter<NoteEntity> __upsertAdapterOfNoteEntity;

  // The upsert adapter's two inner adapters supply only SQL text and binding. Preparing and
  // running the statements is left to EntityUpsertAdapter when upsert passes it a connection.
  public NoteDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Room's upsert adapter tries this insert first and, if it fails on a unique-constraint
    // conflict, runs the update adapter below with the same entity instead.
    this.__upsertAdapterOfNoteEntity = new EntityUpsertAdapter<NoteEntity>(new EntityInsertAdapter<NoteEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The column list fixes placeholder positions 1 to 11, and bind below relies on that
        // order. Moving a column here without moving its bind call would write values into the
        // wrong columns.
        return "INSERT INTO `notes` (`id`,`parentId`,`title`,`html`,`remoteModified`,`localModified`,`syncState`,`remoteVersion`,`permission`,`owner`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds each nullable field as SQL NULL when it is null, otherwise as TEXT for strings or
      // INTEGER for Long values. A null title, for example, is stored as NULL rather than as an
      // empty string.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final NoteEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getParentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getParentId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTitle());
        }
        if (entity.getHtml() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getHtml());
        }
        if (entity.getRemoteModified() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getRemoteModified());
        }
        // localModified is a primitive long, so it has no null case and is always bound. A zero
        // value is stored as 0.
        statement.bindLong(6, entity.getLocalModified());
        if (entity.getSyncState() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getSyncState());
        }
        if (entity.getRemoteVersion() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getRemoteVersion());
        }
        if (entity.getPermission() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getPermission());
        }
        if (entity.getOwner() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getOwner());
        }
        if (entity.getCreatedAt() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getCreatedAt());
        }
      }
    }, new EntityDeleteOrUpdateAdapter<NoteEntity>() {
      // Used only as the fallback when the insert conflicts, so it rewrites every column of the
      // existing row with the entity's values.
      @Override
      @NonNull
      protected String createQuery() {
        // SET covers all eleven columns, id included, and the WHERE clause takes a twelfth
        // placeholder. Because both id slots get the same value, the row keeps its key.
        return "UPDATE `notes` SET `id` = ?,`parentId` = ?,`title` = ?,`html` = ?,`remoteModified` = ?,`localModified` = ?,`syncState` = ?,`remoteVersion` = ?,`permission` = ?,`owner` = ?,`createdAt` = ? WHERE `id` = ?";
      }

      // Positions 1 to 11 mirror the insert binder exactly, and position 12 feeds the WHERE
      // clause.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final NoteEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getParentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getParentId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getTitle());
        }
        if (entity.getHtml() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getHtml());
        }
        if (entity.getRemoteModified() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getRemoteModified());
        }
        statement.bindLong(6, entity.getLocalModified());
        if (entity.getSyncState() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getSyncState());
        }
        if (entity.getRemoteVersion() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getRemoteVersion());
        }
        if (entity.getPermission() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getPermission());
        }
        if (entity.getOwner() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getOwner());
        }
        if (entity.getCreatedAt() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getCreatedAt());
        }
        // Binds id a second time for `WHERE id = ?`. If id were null, `id = NULL` is never true in
        // SQL, so the update would touch no row.
        if (entity.getId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getId());
        }
      }
    });
  }

  // The arguments false and true request a writer connection and a transaction. Example: for a
  // note whose id "a" is not yet stored, the insert succeeds. If "a" already exists and the insert
  // conflicts, the row is overwritten through the update adapter.
  @Override
  @NonNull
  public Object upsert(@NonNull final NoteEntity note,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfNoteEntity.upsert(_connection, note);
      // The block must return a value, so Unit.INSTANCE stands in for a suspend function that
      // returns nothing.
      return Unit.INSTANCE;
    }, $completion);
  }

  // Returns a Flow rather than suspending. Collecting it runs the query once, then runs it again
  // after each change to `notes`, emitting a new list each time.
  @Override
  @NonNull
  public Flow<List<NoteEntity>> observeAll() {
    // Newest local edit first. Rows with localModified 100, 300 and 200 are emitted in the order
    // 300, 200, 100. Ties keep no defined order.
    final String _sql = "SELECT * FROM notes ORDER BY localModified DESC";
    // The false means the query runs without a transaction. The table array lists `notes` as the
    // only table whose invalidation triggers a re-query.
    return FlowUtil.createFlow(__db, false, new String[] {"notes"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Indexes are looked up by name once per run, before stepping, because SELECT * returns
        // columns in table-definition order. A missing column makes the lookup throw instead of
        // reading the wrong field.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfParentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parentId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfHtml = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "html");
        final int _columnIndexOfRemoteModified = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteModified");
        final int _columnIndexOfLocalModified = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localModified");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfRemoteVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteVersion");
        final int _columnIndexOfPermission = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "permission");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        // A new list is built for every emission. An empty table yields an empty list, never null.
        final List<NoteEntity> _result = new ArrayList<NoteEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpParentId;
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null;
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpHtml;
          if (_stmt.isNull(_columnIndexOfHtml)) {
            _tmpHtml = null;
          } else {
            _tmpHtml = _stmt.getText(_columnIndexOfHtml);
          }
          // Boxed Long with an explicit isNull check, because getLong on a NULL column would
          // return 0 and hide the missing value.
          final Long _tmpRemoteModified;
          if (_stmt.isNull(_columnIndexOfRemoteModified)) {
            _tmpRemoteModified = null;
          } else {
            _tmpRemoteModified = _stmt.getLong(_columnIndexOfRemoteModified);
          }
          final long _tmpLocalModified;
          // Read without a null check, matching the primitive field. A NULL here would come back
          // as 0.
          _tmpLocalModified = _stmt.getLong(_columnIndexOfLocalModified);
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final String _tmpRemoteVersion;
          if (_stmt.isNull(_columnIndexOfRemoteVersion)) {
            _tmpRemoteVersion = null;
          } else {
            _tmpRemoteVersion = _stmt.getText(_columnIndexOfRemoteVersion);
          }
          final String _tmpPermission;
          if (_stmt.isNull(_columnIndexOfPermission)) {
            _tmpPermission = null;
          } else {
            _tmpPermission = _stmt.getText(_columnIndexOfPermission);
          }
          final String _tmpOwner;
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _tmpOwner = null;
          } else {
            _tmpOwner = _stmt.getText(_columnIndexOfOwner);
          }
          final Long _tmpCreatedAt;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          }
          // Arguments are positional and must follow NoteEntity's constructor parameter order,
          // which matches the insert column order.
          _result.add(new NoteEntity(_tmpId,_tmpParentId,_tmpTitle,_tmpHtml,_tmpRemoteModified,_tmpLocalModified,_tmpSyncState,_tmpRemoteVersion,_tmpPermission,_tmpOwner,_tmpCreatedAt));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // A one-shot snapshot. The arguments true and false request a read-only connection without a
  // transaction.
  @Override
  @Nullable
  public Object all(
      @NonNull final Continuation<? super List<NoteEntity>> $completion) {
    // With no ORDER BY, the row order is whatever SQLite returns, unlike observeAll and
    // searchNotes.
    final String _sql = "SELECT * FROM notes";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfParentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parentId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfHtml = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "html");
        final int _columnIndexOfRemoteModified = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteModified");
        final int _columnIndexOfLocalModified = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localModified");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfRemoteVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteVersion");
        final int _columnIndexOfPermission = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "permission");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final List<NoteEntity> _result = new ArrayList<NoteEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpParentId;
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null;
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpHtml;
          if (_stmt.isNull(_columnIndexOfHtml)) {
            _tmpHtml = null;
          } else {
            _tmpHtml = _stmt.getText(_columnIndexOfHtml);
          }
          final Long _tmpRemoteModified;
          if (_stmt.isNull(_columnIndexOfRemoteModified)) {
            _tmpRemoteModified = null;
          } else {
            _tmpRemoteModified = _stmt.getLong(_columnIndexOfRemoteModified);
          }
          final long _tmpLocalModified;
          _tmpLocalModified = _stmt.getLong(_columnIndexOfLocalModified);
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final String _tmpRemoteVersion;
          if (_stmt.isNull(_columnIndexOfRemoteVersion)) {
            _tmpRemoteVersion = null;
          } else {
            _tmpRemoteVersion = _stmt.getText(_columnIndexOfRemoteVersion);
          }
          final String _tmpPermission;
          if (_stmt.isNull(_columnIndexOfPermission)) {
            _tmpPermission = null;
          } else {
            _tmpPermission = _stmt.getText(_columnIndexOfPermission);
          }
          final String _tmpOwner;
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _tmpOwner = null;
          } else {
            _tmpOwner = _stmt.getText(_columnIndexOfOwner);
          }
          final Long _tmpCreatedAt;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          }
          _result.add(new NoteEntity(_tmpId,_tmpParentId,_tmpTitle,_tmpHtml,_tmpRemoteModified,_tmpLocalModified,_tmpSyncState,_tmpRemoteVersion,_tmpPermission,_tmpOwner,_tmpCreatedAt));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Looks up one note by id. The result is null when no row matches.
  @Override
  @Nullable
  public Object get(@NonNull final String id,
      @NonNull final Continuation<? super NoteEntity> $completion) {
    // LIMIT 1 stops the scan after the first match, so at most one row is ever read.
    final String _sql = "SELECT * FROM notes WHERE id=? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The annotation does not stop a null from arriving at runtime. If one does, it is bound
        // as NULL, `id=NULL` matches no row, and the method returns null.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfParentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parentId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfHtml = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "html");
        final int _columnIndexOfRemoteModified = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteModified");
        final int _columnIndexOfLocalModified = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localModified");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfRemoteVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteVersion");
        final int _columnIndexOfPermission = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "permission");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final NoteEntity _result;
        // Stepping once is enough because of LIMIT 1. A false result means no row matched.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpParentId;
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null;
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpHtml;
          if (_stmt.isNull(_columnIndexOfHtml)) {
            _tmpHtml = null;
          } else {
            _tmpHtml = _stmt.getText(_columnIndexOfHtml);
          }
          final Long _tmpRemoteModified;
          if (_stmt.isNull(_columnIndexOfRemoteModified)) {
            _tmpRemoteModified = null;
          } else {
            _tmpRemoteModified = _stmt.getLong(_columnIndexOfRemoteModified);
          }
          final long _tmpLocalModified;
          _tmpLocalModified = _stmt.getLong(_columnIndexOfLocalModified);
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final String _tmpRemoteVersion;
          if (_stmt.isNull(_columnIndexOfRemoteVersion)) {
            _tmpRemoteVersion = null;
          } else {
            _tmpRemoteVersion = _stmt.getText(_columnIndexOfRemoteVersion);
          }
          final String _tmpPermission;
          if (_stmt.isNull(_columnIndexOfPermission)) {
            _tmpPermission = null;
          } else {
            _tmpPermission = _stmt.getText(_columnIndexOfPermission);
          }
          final String _tmpOwner;
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _tmpOwner = null;
          } else {
            _tmpOwner = _stmt.getText(_columnIndexOfOwner);
          }
          final Long _tmpCreatedAt;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          }
          _result = new NoteEntity(_tmpId,_tmpParentId,_tmpTitle,_tmpHtml,_tmpRemoteModified,_tmpLocalModified,_tmpSyncState,_tmpRemoteVersion,_tmpPermission,_tmpOwner,_tmpCreatedAt);
        } else {
          // A missing id is reported as null, not as an exception, so callers must handle the null
          // case.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Live substring search over titles and HTML bodies, re-run on each change to `notes` like
  // observeAll.
  @Override
  @NonNull
  public Flow<List<NoteEntity>> searchNotes(@NonNull final String query) {
    // The pattern wraps the query in `%` on both sides, so "milk" matches a title "Buy milk" or
    // any html containing "milk". By SQLite's default LIKE, ASCII letters match
    // case-insensitively. An empty query matches every row whose title or html is non-null. A `%`
    // or `_` typed in the query acts as a wildcard.
    final String _sql = "SELECT * FROM notes\n"
            + "        WHERE title LIKE '%' || ? || '%'\n"
            + "           OR html LIKE '%' || ? || '%'\n"
            + "        ORDER BY localModified DESC";
    return FlowUtil.createFlow(__db, false, new String[] {"notes"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // The SQL has two placeholders, one per LIKE, so the same query text is bound at positions
        // 1 and 2.
        int _argIndex = 1;
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        // Position 2 belongs to the html LIKE. If the query were null, both comparisons would
        // yield NULL and no row would match.
        _argIndex = 2;
        if (query == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, query);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfParentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "parentId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfHtml = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "html");
        final int _columnIndexOfRemoteModified = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteModified");
        final int _columnIndexOfLocalModified = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localModified");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final int _columnIndexOfRemoteVersion = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteVersion");
        final int _columnIndexOfPermission = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "permission");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        // Row mapping from here on is the same as in observeAll. Only the filter and the bound
        // parameters differ.
        final List<NoteEntity> _result = new ArrayList<NoteEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpParentId;
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null;
          } else {
            _tmpParentId = _stmt.getText(_columnIndexOfParentId);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpHtml;
          if (_stmt.isNull(_columnIndexOfHtml)) {
            _tmpHtml = null;
          } else {
            _tmpHtml = _stmt.getText(_columnIndexOfHtml);
          }
          final Long _tmpRemoteModified;
          if (_stmt.isNull(_columnIndexOfRemoteModified)) {
            _tmpRemoteModified = null;
          } else {
            _tmpRemoteModified = _stmt.getLong(_columnIndexOfRemoteModified);
          }
          final long _tmpLocalModified;
          _tmpLocalModified = _stmt.getLong(_columnIndexOfLocalModified);
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          final String _tmpRemoteVersion;
          if (_stmt.isNull(_columnIndexOfRemoteVersion)) {
            _tmpRemoteVersion = null;
          } else {
            _tmpRemoteVersion = _stmt.getText(_columnIndexOfRemoteVersion);
          }
          final String _tmpPermission;
          if (_stmt.isNull(_columnIndexOfPermission)) {
            _tmpPermission = null;
          } else {
            _tmpPermission = _stmt.getText(_columnIndexOfPermission);
          }
          final String _tmpOwner;
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _tmpOwner = null;
          } else {
            _tmpOwner = _stmt.getText(_columnIndexOfOwner);
          }
          final Long _tmpCreatedAt;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          }
          _result.add(new NoteEntity(_tmpId,_tmpParentId,_tmpTitle,_tmpHtml,_tmpRemoteModified,_tmpLocalModified,_tmpSyncState,_tmpRemoteVersion,_tmpPermission,_tmpOwner,_tmpCreatedAt));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Runs on a writer connection inside a transaction. Deleting an id that does not exist changes
  // nothing and raises no error.
  @Override
  @Nullable
  public Object delete(@NonNull final String id,
      @NonNull final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM notes WHERE id=?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // A single step executes the DELETE. Its changed-row count is not read, so callers cannot
        // tell whether a row was removed.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Changes only html and localModified for the given id. Every other column, syncState included,
  // keeps its stored value. An unknown id updates no row.
  @Override
  @Nullable
  public Object updateEncryptedBody(@NonNull final String id, @NonNull final String html,
      final long localModified, @NonNull final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE notes SET html = ?, localModified = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Placeholders are numbered in the order they appear in the SQL text: html at 1,
        // localModified at 2 and id at 3.
        int _argIndex = 1;
        if (html == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, html);
        }
        _argIndex = 2;
        // Bound unconditionally because the parameter is a primitive long. Passing a newer
        // timestamp moves the note toward the top of observeAll's ordering.
        _stmt.bindLong(_argIndex, localModified);
        _argIndex = 3;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // One step runs the UPDATE. The affected-row count is discarded, as in delete.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Every column is bound and read directly as TEXT or INTEGER, so this DAO needs no type
  // converters and the list is empty.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
