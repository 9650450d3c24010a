/*
 * Reads and writes the notebooks and note_preferences tables through a Room database handle. Two
 * upsert adapters, built once in the constructor, insert a row and fall back to an UPDATE keyed by
 * id or noteId when the row already exists. The two list queries return Flows that run their query
 * again whenever the table they name is invalidated. The other methods are suspending one-shot
 * calls through DBUtil.performSuspending, with reads outside a transaction and writes inside one.
 * Every query prepares its statement on the connection it is handed and closes it in a finally
 * block.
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
public final class LibraryMetadataDao_Impl implements LibraryMetadataDao {
  // The database every query and write below runs against.
  private final RoomDatabase __db;

  // Built once and reused by every saveNotebook call; it tries the INSERT first and runs the
  // UPDATE when that insert hits an existing id.
  private final EntityUpsertAdapter<NotebookEntity> __upsertAdapterOfNotebookEntity;

  private final EntityUpsertAdapter<NotePreference> __upsertAdapterOfNotePreference;

  public LibraryMetadataDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__upsertAdapterOfNotebookEntity = new EntityUpsertAdapter<NotebookEntity>(new EntityInsertAdapter<NotebookEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order fixes the bind indexes: id is 1, name 2, permission 3, owner 4 and
        // remoteMissing 5.
        return "INSERT INTO `notebooks` (`id`,`name`,`permission`,`owner`,`remoteMissing`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final NotebookEntity entity) {
        // Each nullable text field is bound as SQL NULL when absent, otherwise as text.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getName());
        }
        if (entity.getPermission() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getPermission());
        }
        if (entity.getOwner() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getOwner());
        }
        // SQLite has no boolean column, so true is stored as 1 and false as 0.
        final int _tmpRemoteMissing = entity.getRemoteMissing() ? 1 : 0;
        statement.bindLong(5, _tmpRemoteMissing);
      }
    }, new EntityDeleteOrUpdateAdapter<NotebookEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Every column, id included, is rewritten, and the sixth placeholder is the key; for a
        // notebook with id "b1" this becomes UPDATE ... WHERE id = 'b1'.
        return "UPDATE `notebooks` SET `id` = ?,`name` = ?,`permission` = ?,`owner` = ?,`remoteMissing` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final NotebookEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getName());
        }
        if (entity.getPermission() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getPermission());
        }
        if (entity.getOwner() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getOwner());
        }
        final int _tmpRemoteMissing = entity.getRemoteMissing() ? 1 : 0;
        statement.bindLong(5, _tmpRemoteMissing);
        // Binds the WHERE key, the same id already written into column 1.
        if (entity.getId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getId());
        }
      }
    });
    // Same insert-then-update scheme for preferences, keyed by noteId.
    this.__upsertAdapterOfNotePreference = new EntityUpsertAdapter<NotePreference>(new EntityInsertAdapter<NotePreference>() {
      @Override
      @NonNull
      protected String createQuery() {
        // noteId binds to index 1 and favorite to index 2.
        return "INSERT INTO `note_preferences` (`noteId`,`favorite`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final NotePreference entity) {
        if (entity.getNoteId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getNoteId());
        }
        // The favorite flag is stored as 1 or 0.
        final int _tmpFavorite = entity.getFavorite() ? 1 : 0;
        statement.bindLong(2, _tmpFavorite);
      }
    }, new EntityDeleteOrUpdateAdapter<NotePreference>() {
      @Override
      @NonNull
      protected String createQuery() {
        // noteId is both set and used as the third, WHERE placeholder.
        return "UPDATE `note_preferences` SET `noteId` = ?,`favorite` = ? WHERE `noteId` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final NotePreference entity) {
        if (entity.getNoteId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getNoteId());
        }
        final int _tmpFavorite = entity.getFavorite() ? 1 : 0;
        statement.bindLong(2, _tmpFavorite);
        // The key for the WHERE clause, bound from the same noteId.
        if (entity.getNoteId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getNoteId());
        }
      }
    });
  }

  // Notebooks by name; the flow and allNotebooks read the same query, so both lists come in one order.
  @Override
  @NonNull
  public Flow<List<NotebookEntity>> notebooks() {
    final String _sql = "SELECT * FROM notebooks ORDER BY name";
    // The second argument keeps the read outside a transaction; naming only "notebooks" means a
    // write to that table makes the flow query again and emit a fresh list.
    return FlowUtil.createFlow(__db, false, new String[] {"notebooks"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once per run, and a missing column throws before
        // any row is read.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfPermission = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "permission");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfRemoteMissing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteMissing");
        final List<NotebookEntity> _result = new ArrayList<NotebookEntity>();
        // step returns false after the last row, so an empty table gives an empty list.
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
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
          final boolean _tmpRemoteMissing;
          final int _tmp;
          // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
          _tmp = (int) (_stmt.getLong(_columnIndexOfRemoteMissing));
          _tmpRemoteMissing = _tmp != 0;
          // Constructor arguments follow the order id, name, permission, owner, remoteMissing.
          _result.add(new NotebookEntity(_tmpId,_tmpName,_tmpPermission,_tmpOwner,_tmpRemoteMissing));
        }
        return _result;
      } finally {
        // The statement is closed even when reading a row throws.
        _stmt.close();
      }
    });
  }

  @Override
  @Nullable
  public Object allNotebooks(@NonNull final Continuation<? super List<NotebookEntity>> $completion) {
    final String _sql = "SELECT * FROM notebooks ORDER BY name";
    // A one-shot read: read-only and outside a transaction, returning the list once instead of
    // watching the table.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfPermission = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "permission");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfRemoteMissing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteMissing");
        final List<NotebookEntity> _result = new ArrayList<NotebookEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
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
          final boolean _tmpRemoteMissing;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfRemoteMissing));
          _tmpRemoteMissing = _tmp != 0;
          // Rows are mapped exactly as in the flow above, so both lists hold equal entities.
          _result.add(new NotebookEntity(_tmpId,_tmpName,_tmpPermission,_tmpOwner,_tmpRemoteMissing));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Counts the notes filed in this notebook (notes.parentId is the notebook id).
  @Override
  @Nullable
  public Object notebookNoteCount(@NonNull final String id,
      @NonNull final Continuation<? super Integer> $completion) {
    // COUNT always returns one row; with three notes whose parentId is "b1", id "b1" gives 3.
    final String _sql = "SELECT COUNT(*) FROM notes WHERE parentId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null id binds NULL, and parentId = NULL matches no row in SQL, so the count is 0.
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _result;
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
        } else {
          // Fallback in case step finds no row.
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object notebook(@NonNull final String id,
      @NonNull final Continuation<? super NotebookEntity> $completion) {
    // id is the key, so at most one row can match.
    final String _sql = "SELECT * FROM notebooks WHERE id = ?";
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
        final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
        final int _columnIndexOfPermission = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "permission");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfRemoteMissing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "remoteMissing");
        final NotebookEntity _result;
        // Only the first row is read; when none matches, the result is null.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpName;
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName);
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
          final boolean _tmpRemoteMissing;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfRemoteMissing));
          _tmpRemoteMissing = _tmp != 0;
          _result = new NotebookEntity(_tmpId,_tmpName,_tmpPermission,_tmpOwner,_tmpRemoteMissing);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  @NonNull
  public Object saveNotebook(@NonNull final NotebookEntity book,
      @NonNull final Continuation<? super Unit> $completion) {
    // Upserts run as a write inside a transaction, so the insert attempt and its update fallback
    // commit together.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfNotebookEntity.upsert(_connection, book);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  @Nullable
  public Object deleteNotebook(@NonNull final String id,
      @NonNull final Continuation<? super Unit> $completion) {
    // Deleting an id that has no row changes nothing and raises no error.
    final String _sql = "DELETE FROM notebooks WHERE id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // step executes the DELETE, and its result is not used.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Only the preferences marked favorite; a note whose flag is cleared drops out of the list.
  @Override
  @NonNull
  public Flow<List<NotePreference>> favorites() {
    final String _sql = "SELECT * FROM note_preferences WHERE favorite = 1";
    // Watches note_preferences alone, so toggling a flag makes the list emit again.
    return FlowUtil.createFlow(__db, false, new String[] {"note_preferences"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfNoteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteId");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final List<NotePreference> _result = new ArrayList<NotePreference>();
        while (_stmt.step()) {
          final String _tmpNoteId;
          if (_stmt.isNull(_columnIndexOfNoteId)) {
            _tmpNoteId = null;
          } else {
            _tmpNoteId = _stmt.getText(_columnIndexOfNoteId);
          }
          final boolean _tmpFavorite;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfFavorite));
          // The flag is read back from its 1 or 0 form, as for remoteMissing above.
          _tmpFavorite = _tmp != 0;
          _result.add(new NotePreference(_tmpNoteId,_tmpFavorite));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  @Nullable
  public Object preference(@NonNull final String id,
      @NonNull final Continuation<? super NotePreference> $completion) {
    // Unlike favorites, this returns the row whatever its flag, so a preference saved with
    // favorite false comes back as false and not null.
    final String _sql = "SELECT * FROM note_preferences WHERE noteId = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        final int _columnIndexOfNoteId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "noteId");
        final int _columnIndexOfFavorite = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorite");
        final NotePreference _result;
        if (_stmt.step()) {
          final String _tmpNoteId;
          if (_stmt.isNull(_columnIndexOfNoteId)) {
            _tmpNoteId = null;
          } else {
            _tmpNoteId = _stmt.getText(_columnIndexOfNoteId);
          }
          final boolean _tmpFavorite;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfFavorite));
          _tmpFavorite = _tmp != 0;
          _result = new NotePreference(_tmpNoteId,_tmpFavorite);
        } else {
          // No row for this note yields null.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  @NonNull
  public Object savePreference(@NonNull final NotePreference value,
      @NonNull final Continuation<? super Unit> $completion) {
    // Saving favorite false keeps the row, which then leaves the favorites flow; only
    // deletePreference removes it.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfNotePreference.upsert(_connection, value);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  @Nullable
  public Object deletePreference(@NonNull final String id,
      @NonNull final Continuation<? super Unit> $completion) {
    // Removes the note's preference row; the favorites flow emits again if that row was marked
    // favorite.
    final String _sql = "DELETE FROM note_preferences WHERE noteId = ?";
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Empty, since every column here is text or an integer and no type converter is needed.
    return Collections.emptyList();
  }
}
