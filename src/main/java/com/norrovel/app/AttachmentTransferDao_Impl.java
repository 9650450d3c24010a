/*
 * Implements AttachmentTransferDao on the `attachment_transfers` table through one RoomDatabase.
 * observe, all and get run `SELECT` statements and map each row column by column into an
 * AttachmentTransferEntity. save goes through an upsert adapter that pairs an INSERT with an
 * UPDATE keyed on `id`. delete and deleteAttachment each run a single DELETE. Every statement is
 * prepared on the connection Room passes to the lambda and is closed in a `finally` block, so a
 * failed step does not leave it open.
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
public final class AttachmentTransferDao_Impl implements AttachmentTransferDao {
  // The database whose connections run every statement here; its invalidation tracking is what
  // makes observe emit again after writes.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every save.
  private final EntityUpsertAdapter<AttachmentTransferEntity> __upsertAdapterOfAttachmentTransferEntity;

  public AttachmentTransferDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The upsert adapter tries the INSERT first and falls back to the UPDATE when the insert
    // conflicts on a unique key, so save both creates and overwrites rows.
    this.__upsertAdapterOfAttachmentTransferEntity = new EntityUpsertAdapter<AttachmentTransferEntity>(new EntityInsertAdapter<AttachmentTransferEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order here fixes the bind indexes 1 to 6 used in bind below.
        return "INSERT INTO `attachment_transfers` (`id`,`attachmentId`,`direction`,`state`,`attempts`,`message`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final AttachmentTransferEntity entity) {
        // Nullable text fields bind SQL NULL explicitly, because bindText needs a non-null string.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getAttachmentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getAttachmentId());
        }
        if (entity.getDirection() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getDirection());
        }
        if (entity.getState() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getState());
        }
        // attempts is a primitive, so it is always bound as an integer and never as NULL.
        statement.bindLong(5, entity.getAttempts());
        if (entity.getMessage() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getMessage());
        }
      }
    }, new EntityDeleteOrUpdateAdapter<AttachmentTransferEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // All six columns are rewritten, including id itself, and the WHERE clause matches the
        // same id. An existing row keeps its key but takes every other value from the entity,
        // including attempts and message.
        return "UPDATE `attachment_transfers` SET `id` = ?,`attachmentId` = ?,`direction` = ?,`state` = ?,`attempts` = ?,`message` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final AttachmentTransferEntity entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getId());
        }
        if (entity.getAttachmentId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getAttachmentId());
        }
        if (entity.getDirection() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getDirection());
        }
        if (entity.getState() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getState());
        }
        statement.bindLong(5, entity.getAttempts());
        if (entity.getMessage() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getMessage());
        }
        // Parameter 7 is the WHERE id, bound from the same getter as parameter 1.
        if (entity.getId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getId());
        }
      }
    });
  }

  @Override
  @NonNull
  public Flow<List<AttachmentTransferEntity>> observe() {
    final String _sql = "SELECT * FROM attachment_transfers";
    // The `false` means the query does not run in a transaction. The table array registers the
    // flow for invalidation, so each save, delete or deleteAttachment on this database makes it
    // re-run the query and emit a fresh list.
    return FlowUtil.createFlow(__db, false, new String[] {"attachment_transfers"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up once per query, before stepping. A column missing from
        // the result throws instead of reading the wrong slot.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfAttachmentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attachmentId");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message");
        final List<AttachmentTransferEntity> _result = new ArrayList<AttachmentTransferEntity>();
        // Each step advances one row. An empty table yields an empty list, never null.
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpAttachmentId;
          if (_stmt.isNull(_columnIndexOfAttachmentId)) {
            _tmpAttachmentId = null;
          } else {
            _tmpAttachmentId = _stmt.getText(_columnIndexOfAttachmentId);
          }
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final int _tmpAttempts;
          // The integer column is read as a 64-bit long and narrowed to the entity's int. SQLite
          // returns 0 for NULL here, which is why there is no null check.
          _tmpAttempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          final String _tmpMessage;
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _tmpMessage = null;
          } else {
            _tmpMessage = _stmt.getText(_columnIndexOfMessage);
          }
          _result.add(new AttachmentTransferEntity(_tmpId,_tmpAttachmentId,_tmpDirection,_tmpState,_tmpAttempts,_tmpMessage));
        }
        return _result;
      } finally {
        // Runs on both success and exception, so the prepared statement is released even when
        // mapping throws.
        _stmt.close();
      }
    });
  }

  @Override
  @Nullable
  public Object all(@NonNull final Continuation<? super List<AttachmentTransferEntity>> $completion) {
    final String _sql = "SELECT * FROM attachment_transfers";
    // The flags mean read-only and no transaction. The suspending call returns once the list is
    // built.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfAttachmentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attachmentId");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message");
        final List<AttachmentTransferEntity> _result = new ArrayList<AttachmentTransferEntity>();
        while (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpAttachmentId;
          if (_stmt.isNull(_columnIndexOfAttachmentId)) {
            _tmpAttachmentId = null;
          } else {
            _tmpAttachmentId = _stmt.getText(_columnIndexOfAttachmentId);
          }
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final int _tmpAttempts;
          _tmpAttempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          final String _tmpMessage;
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _tmpMessage = null;
          } else {
            _tmpMessage = _stmt.getText(_columnIndexOfMessage);
          }
          _result.add(new AttachmentTransferEntity(_tmpId,_tmpAttachmentId,_tmpDirection,_tmpState,_tmpAttempts,_tmpMessage));
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  @Nullable
  public Object get(@NonNull final String id,
      @NonNull final Continuation<? super AttachmentTransferEntity> $completion) {
    // If a null id were ever bound, `id = NULL` would match no row and get would return null.
    final String _sql = "SELECT * FROM attachment_transfers WHERE id = ?";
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
        final int _columnIndexOfAttachmentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attachmentId");
        final int _columnIndexOfDirection = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "direction");
        final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfMessage = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "message");
        final AttachmentTransferEntity _result;
        // Only the first matching row is read. With no match the result is null rather than an
        // exception.
        if (_stmt.step()) {
          final String _tmpId;
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _stmt.getText(_columnIndexOfId);
          }
          final String _tmpAttachmentId;
          if (_stmt.isNull(_columnIndexOfAttachmentId)) {
            _tmpAttachmentId = null;
          } else {
            _tmpAttachmentId = _stmt.getText(_columnIndexOfAttachmentId);
          }
          final String _tmpDirection;
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmpDirection = null;
          } else {
            _tmpDirection = _stmt.getText(_columnIndexOfDirection);
          }
          final String _tmpState;
          if (_stmt.isNull(_columnIndexOfState)) {
            _tmpState = null;
          } else {
            _tmpState = _stmt.getText(_columnIndexOfState);
          }
          final int _tmpAttempts;
          _tmpAttempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          final String _tmpMessage;
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _tmpMessage = null;
          } else {
            _tmpMessage = _stmt.getText(_columnIndexOfMessage);
          }
          _result = new AttachmentTransferEntity(_tmpId,_tmpAttachmentId,_tmpDirection,_tmpState,_tmpAttempts,_tmpMessage);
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
  public Object save(@NonNull final AttachmentTransferEntity item,
      @NonNull final Continuation<? super Unit> $completion) {
    // The flags mean a writable connection inside a transaction, so the insert attempt and any
    // update fallback commit together.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfAttachmentTransferEntity.upsert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  @Nullable
  public Object delete(@NonNull final String id,
      @NonNull final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM attachment_transfers WHERE id = ?";
    // This is a write inside a transaction, like save.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // A single step executes the DELETE. An id with no row deletes nothing and still completes
        // normally.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  // Removes every transfer (upload and download) of one attachment.
  @Override
  @Nullable
  public Object deleteAttachment(@NonNull final String id,
      @NonNull final Continuation<? super Unit> $completion) {
    // Matching on attachmentId can remove zero, one or several rows in one statement.
    final String _sql = "DELETE FROM attachment_transfers WHERE attachmentId = ?";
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
    // No type converters are needed, since every column maps to text or an integer.
    return Collections.emptyList();
  }
}
