/*
 * Accumulates a table and ANDed WHERE fragments, then passes them with their positional arguments
 * to SQLiteDatabase query, update or delete. Call setTables and addSelection before running. The
 * three run methods read the state without clearing it, so a reused builder keeps every earlier
 * selection and argument.
 */
package lib.database.sql.query;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the table (or join clause) and the selections of one query, update or delete. Every
 * selection added must hold (AND), and its values go to SQLite as "?" arguments in the order added.
 */
public class QueryBuilder {
    private String tables;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    public void setTables(String tables) {
        this.tables = tables;
    }

    /**
     * A null selection adds nothing, its arguments included.
     */
    public void addSelection(String selection, String... args) {
        if (selection == null) return;
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // Each fragment is parenthesised so an OR inside it cannot bind across the AND: "a = ?"
        // then "b = ? OR c = ?" gives (a = ?) AND (b = ? OR c = ?).
        this.selection.append('(').append(selection).append(')');
        if (args != null) {
            // Arguments are appended in call order. Their total count and order must therefore
            // match the "?" marks of all fragments in the order the fragments were added.
            Collections.addAll(selectionArgs, args);
        }
    }

    public Cursor query(SQLiteDatabase db, String[] projection, String groupBy, String having,
                        String orderBy, String limit) {
        return db.query(tables, projection, getSelection(), getSelectionArgs(), groupBy, having,
                orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(tables, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(tables, getSelection(), getSelectionArgs());
    }

    private String getSelection() {
        // An empty selection is passed as null, so SQLite applies no WHERE clause, and update or
        // delete with no selection touches every row of the table.
        return selection.length() == 0 ? null : selection.toString();
    }

    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[0]);
    }
}
