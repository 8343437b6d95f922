/*
 * Adds execution to the program binder. f0 runs the statement as an insert and returns the new row
 * id, and r runs it as an update or delete and returns the number of rows changed.
 */
package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import t0.f_2;

/**
 * Runs a compiled SQLite statement.
 */
class SqliteStatementBinder extends SqliteProgramBinder implements f_2 {

    private final SQLiteStatement statement;

    SqliteStatementBinder(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public long f0() {
        return statement.executeInsert();
    }

    @Override
    public int r() {
        return statement.executeUpdateDelete();
    }
}
