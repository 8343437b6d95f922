/*
 * Adapts a compiled SQLiteProgram to the d_2 binding interface. Each bind method passes its index
 * and value straight to the matching bindLong, bindBlob, bindNull, bindString or bindDouble call,
 * and close closes the program. Parameter indexes are 1-based, as in SQLite.
 */
package app.sqlite;

import android.database.sqlite.SQLiteProgram;

import t0.d_2;

/**
 * Binds values to a compiled SQLite program.
 */
class SqliteProgramBinder implements d_2 {

    private final SQLiteProgram program;

    SqliteProgramBinder(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void A(int index, long value) {
        program.bindLong(index, value);
    }

    @Override
    public void F(int index, byte[] bytes) {
        program.bindBlob(index, bytes);
    }

    @Override
    public void U(int index) {
        program.bindNull(index);
    }

    @Override
    public void close() {
        program.close();
    }

    @Override
    public void m(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void u(int index, double value) {
        program.bindDouble(index, value);
    }
}
