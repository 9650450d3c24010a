/*
 * Implements AttachmentDao over the attachments table, mapping each row to an AttachmentEntity
 * with seven nullable text columns and a long size, and using id as the row key in updates. Reads
 * run through DBUtil.performSuspending as read-only calls outside a transaction, writes as
 * writable transactional calls, and observeForNote instead returns a Flow that reruns its query
 * whenever the attachments table changes. upsert goes through one EntityUpsertAdapter built in the
 * constructor from an insert and an update statement; the other methods prepare their own SQL,
 * bind any arguments by position, and close the statement in a finally block.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class AttachmentDao_Impl implements AttachmentDao {
  private final RoomDatabase __db;

  // Shared by upsert; built once so its two SQL strings and binders are not remade per call.
  private final EntityUpsertAdapter<AttachmentEntity> __upsertAdapterOfAttachmentEntity;

  // Takes the database every method runs on and builds the upsert adapter once.
  public AttachmentDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Room's upsert adapter runs the INSERT first and, when it fails on a unique-key conflict,
    // runs the UPDATE with the same entity instead.
    this.__upsertAdapterOfAttachmentEntity = new EntityUpsertAdapter<AttachmentEntity>(new EntityInsertAdapter<AttachmentEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Columns are listed in the order of the bind indices below, 1 for id through 8 for state;
        // the AttachmentEntity constructor calls in the readers follow the same order.
        return "INSERT INTO `attachments` (`id`,`noteId`,`name`,`mimeType`,`size`,`localRelativePath`,`remoteRef`,`state`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final AttachmentEntity entity) {
        // Each text field binds SQL NULL when the Kotlin value is null and text otherwise, so a
        // null remoteRef is stored as SQL NULL.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getNoteId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getNoteId());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getName());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getMimeType());
        }
        // size has no null branch: it is a primitive long, so it is bound as an integer as is, 0
        // included.
        statement.bindLong(5, entity.getSize());
        if (entity.getLocalRelativePath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getLocalRelativePath());
        }
        if (entity.getRemoteRef() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getRemoteRef());
        }
        if (entity.getState() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getState());
        }
      }
    }, new EntityDeleteOrUpdateAdapter<AttachmentEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Every column, id included, is rewritten from the entity, and the row is found by the
        // same id bound again at index 9, so the key itself does not change.
        return "UPDATE `attachments` SET `id` = ?,`noteId` = ?,`name` = ?,`mimeType` = ?,`size` = ?,`localRelativePath` = ?,`remoteRef` = ?,`state` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final AttachmentEntity entity) {
        // Indices 1 to 8 repeat the insert binder exactly; only the key at index 9 is added.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getNoteId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getNoteId());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getName());
        }
        if (entity.getMimeType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getMimeType());
        }
        statement.bindLong(5, entity.getSize());
        if (entity.getLocalRelativePath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getLocalRelativePath());
        }
        if (entity.getRemoteRef() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getRemoteRef());
        }
        if (entity.getState() == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.getState());
        }
        // Index 9 fills the WHERE clause; with a null id, id = NULL matches no row, so nothing is
        // updated.
        if (entity.getId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getId());
        }
      }
    });
  }

  // Rows of one note sorted by name, with NULL names first as SQLite orders them ascending;
  // AppRoot collects this for the open note's inline images.
  @Override
  @NonNull
  public Flow<List<AttachmentEntity>> observeForNote(@NonNull final String noteId) {
    final String _sql = "SELECT * FROM attachments WHERE noteId = ? ORDER BY name";
    // false means the query is not wrapped in a transaction; the table list tells Room which
    // table's changes make the flow run the lambda again and emit a fresh full list.
    return FlowUtil.createFlow(__db, false, new String[] {"attachments"}, (_connection) -> {
      // Prepared on the connection passed in for this run, so each rerun of the flow gets a fresh
      // statement.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // With a null argument, noteId = NULL is never true, so the list would be empty.
        if (noteId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, noteId);
        }
        // Column positions are looked up by name once per run, and a missing column throws instead
        // of reading the wrong one.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfNoteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteId");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeType");
        final int _columnIndexOfSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "size");
        final int _columnIndexOfLocalRelativePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localRelativePath");
        final int _columnIndexOfRemoteRef = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteRef");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final List<AttachmentEntity> _result = new ArrayList<AttachmentEntity>();
        // step() advances one row per call and returns false after the last, so a note with no
        // attachments yields an empty list, not null.
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpNoteId;
          if (_stmt.isNull(_columnIndexOfNoteId)) {
            _tmpNoteId = null;
          } else {
            _tmpNoteId = _stmt.getText(_columnIndexOfNoteId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpMimeType;
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType);
          }
          final long _tmpSize;
          // Read without an isNull check; SQLite gives 0 when a NULL value is read as a long.
          _tmpSize = _stmt.getLong(_columnIndexOfSize);
          final String _tmpLocalRelativePath;
          if (_stmt.isNull(_columnIndexOfLocalRelativePath)) {
            _tmpLocalRelativePath = null;
          } else {
            _tmpLocalRelativePath = _stmt.getText(_columnIndexOfLocalRelativePath);
          }
          final String _tmpRemoteRef;
          if (_stmt.isNull(_columnIndexOfRemoteRef)) {
            _tmpRemoteRef = null;
          } else {
            _tmpRemoteRef = _stmt.getText(_columnIndexOfRemoteRef);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          // Arguments go in table order: id, noteId, name, mimeType, size, localRelativePath,
          // remoteRef, state.
          _result.add(new AttachmentEntity(_tmpId,_tmpNoteId,_tmpName,_tmpMimeType,_tmpSize,_tmpLocalRelativePath,_tmpRemoteRef,_tmpState));
        }
        return _result;
      } finally {
        // Runs even when binding or reading throws, so the prepared statement is released before
        // the exception leaves the lambda.
        _stmt.close();
      }
    });
  }

  // Same query as observeForNote, but a one-time suspending read that returns the list as it
  // stands.
  @Override
  @Nullable
  public Object forNote(@NonNull final String noteId,
      @NonNull final Continuation<? super List<AttachmentEntity>> $completion) {
    final String _sql = "SELECT * FROM attachments WHERE noteId = ? ORDER BY name";
    // true, false: runs as a read-only call without a transaction and resumes the caller's
    // coroutine with the list.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (noteId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, noteId);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfNoteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteId");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeType");
        final int _columnIndexOfSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "size");
        final int _columnIndexOfLocalRelativePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localRelativePath");
        final int _columnIndexOfRemoteRef = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteRef");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final List<AttachmentEntity> _result = new ArrayList<AttachmentEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpNoteId;
          if (_stmt.isNull(_columnIndexOfNoteId)) {
            _tmpNoteId = null;
          } else {
            _tmpNoteId = _stmt.getText(_columnIndexOfNoteId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpMimeType;
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType);
          }
          final long _tmpSize;
          _tmpSize = _stmt.getLong(_columnIndexOfSize);
          final String _tmpLocalRelativePath;
          if (_stmt.isNull(_columnIndexOfLocalRelativePath)) {
            _tmpLocalRelativePath = null;
          } else {
            _tmpLocalRelativePath = _stmt.getText(_columnIndexOfLocalRelativePath);
          }
          final String _tmpRemoteRef;
          if (_stmt.isNull(_columnIndexOfRemoteRef)) {
            _tmpRemoteRef = null;
          } else {
            _tmpRemoteRef = _stmt.getText(_columnIndexOfRemoteRef);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          _result.add(new AttachmentEntity(_tmpId,_tmpNoteId,_tmpName,_tmpMimeType,_tmpSize,_tmpLocalRelativePath,_tmpRemoteRef,_tmpState));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Looks up one attachment by id and returns null when no row matches.
  @Override
  @Nullable
  public Object get(@NonNull final String id,
      @NonNull final Continuation<? super AttachmentEntity> $completion) {
    final String _sql = "SELECT * FROM attachments WHERE id = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfNoteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteId");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeType");
        final int _columnIndexOfSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "size");
        final int _columnIndexOfLocalRelativePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localRelativePath");
        final int _columnIndexOfRemoteRef = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteRef");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final AttachmentEntity _result;
        // Only the first row is read; any further matching row is ignored.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpNoteId;
          if (_stmt.isNull(_columnIndexOfNoteId)) {
            _tmpNoteId = null;
          } else {
            _tmpNoteId = _stmt.getText(_columnIndexOfNoteId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpMimeType;
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType);
          }
          final long _tmpSize;
          _tmpSize = _stmt.getLong(_columnIndexOfSize);
          final String _tmpLocalRelativePath;
          if (_stmt.isNull(_columnIndexOfLocalRelativePath)) {
            _tmpLocalRelativePath = null;
          } else {
            _tmpLocalRelativePath = _stmt.getText(_columnIndexOfLocalRelativePath);
          }
          final String _tmpRemoteRef;
          if (_stmt.isNull(_columnIndexOfRemoteRef)) {
            _tmpRemoteRef = null;
          } else {
            _tmpRemoteRef = _stmt.getText(_columnIndexOfRemoteRef);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          _result = new AttachmentEntity(_tmpId,_tmpNoteId,_tmpName,_tmpMimeType,_tmpSize,_tmpLocalRelativePath,_tmpRemoteRef,_tmpState);
        } else {
          // No matching row: the caller receives null and must handle an absent attachment.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Inserts a new attachment or rewrites the existing row with the same id, returning Unit when
  // done.
  @Override
  @NonNull
  public Object upsert(@NonNull final AttachmentEntity item,
      @NonNull final Continuation<? super Unit> $completion) {
    // false, true: a writable call inside a transaction, so the insert and any fallback update
    // commit together.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfAttachmentEntity.upsert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  // Every attachment of every note, in no set order, since the SQL has no ORDER BY.
  @Override
  @Nullable
  public Object all(@NonNull final Continuation<? super List<AttachmentEntity>> $completion) {
    final String _sql = "SELECT * FROM attachments";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfNoteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteId");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfMimeType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mimeType");
        final int _columnIndexOfSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "size");
        final int _columnIndexOfLocalRelativePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localRelativePath");
        final int _columnIndexOfRemoteRef = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteRef");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final List<AttachmentEntity> _result = new ArrayList<AttachmentEntity>();
        // Same row mapping as the other readers; an empty table gives an empty list.
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpNoteId;
          if (_stmt.isNull(_columnIndexOfNoteId)) {
            _tmpNoteId = null;
          } else {
            _tmpNoteId = _stmt.getText(_columnIndexOfNoteId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
          }
          final String _tmpMimeType;
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType);
          }
          final long _tmpSize;
          _tmpSize = _stmt.getLong(_columnIndexOfSize);
          final String _tmpLocalRelativePath;
          if (_stmt.isNull(_columnIndexOfLocalRelativePath)) {
            _tmpLocalRelativePath = null;
          } else {
            _tmpLocalRelativePath = _stmt.getText(_columnIndexOfLocalRelativePath);
          }
          final String _tmpRemoteRef;
          if (_stmt.isNull(_columnIndexOfRemoteRef)) {
            _tmpRemoteRef = null;
          } else {
            _tmpRemoteRef = _stmt.getText(_columnIndexOfRemoteRef);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          _result.add(new AttachmentEntity(_tmpId,_tmpNoteId,_tmpName,_tmpMimeType,_tmpSize,_tmpLocalRelativePath,_tmpRemoteRef,_tmpState));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Counts the rows pointing at one stored file path, e.g. 2 when two attachments share a/b.png,
  // so 0 means no attachment row refers to that path.
  @Override
  @Nullable
  public Object pathReferences(@NonNull final String path,
      @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM attachments WHERE localRelativePath = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (path == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, path);
        }
        final int _result;
        // COUNT(*) yields one row even with no matches, so the else branch is only a fallback; the
        // long count is narrowed to int.
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes every attachment row of one note in one writable transaction; a note with no
  // attachments deletes nothing and raises no error.
  @Override
  @Nullable
  public Object deleteForNote(@NonNull final String noteId,
      @NonNull final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM attachments WHERE noteId = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (noteId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, noteId);
        }
        // A single step runs the DELETE; it returns no rows, so the result of step is not needed.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Deletes one row by id; an unknown id changes nothing.
  @Override
  @Nullable
  public Object delete(@NonNull final String id,
      @NonNull final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM attachments WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Changes only the state column of one row, leaving the rest of the entity as it was.
  @Override
  @Nullable
  public Object updateState(@NonNull final String id, @NonNull final String state,
      @NonNull final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE attachments SET state = ? WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Indices follow the placeholders' order in the SQL: state is 1 and id is 2, so
        // updateState("a1", "s2") runs SET state = 's2' WHERE id = 'a1'; swapping them would write
        // the id into state.
        int _argIndex = 1;
        if (state == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, state);
        }
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // All eight columns are text or long, which the statement binds directly, so no type converters
  // are listed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
