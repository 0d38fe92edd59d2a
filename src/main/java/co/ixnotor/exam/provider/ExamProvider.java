/*
 * Serves the exam database through content URIs, mapping each recognised URI to one table or to a
 * join of tables. Insert, query, update, delete and bulkInsert first classify the URI with the
 * static UriMatcher. They then work on the table for that match, adding equality filters read from
 * numbered path segments ahead of any caller selection. Queried cursors watch the request URI.
 * Inserts and deletes always notify that URI, while updates notify only when a row changed.
 * bulkInsert and applyBatch each run inside one transaction on the shared helper's database, so a
 * failure part way commits nothing.
 */
package co.ixnotor.exam.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

import lib.database.sql.query.QueryBuilder;

public class ExamProvider extends ContentProvider {

    /**
     * Set in onCreate from the helper singleton, so every method here works on the same helper and
     * the database it opens.
     */
    private SQLiteOpenHelper dbHelper;

    /**
     * A new builder for each request keeps the tables and selections set for one call from
     * carrying over into the next.
     */
    private QueryBuilder createQueryBuilder(String tag) {
        return new QueryBuilder();
    }

    /**
     * NO_MATCH makes match() return -1 for unrecognised URIs. Every switch below then falls
     * through to its IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * These codes only need to be distinct from each other and from NO_MATCH; they select switch
     * cases and are never stored.
     */
    private static final int SUBJECT = 0;
    private static final int MINISTRY_QUESTION = 1;
    private static final int MINISTRY_QUESTION_WITH_IDS = 2;
    private static final int MINISTRY_QUESTION_WITH_SUBJECT_ID = 3;
    private static final int MINISTRY_QUESTION_WITH_YEAR = 4;
    private static final int SCORE = 5;
    private static final int SCORE_WITH_SUBJECT = 6;
    private static final int SCORE_NOT_SYNC = 7;
    private static final int SCORE_DETAIL = 8;
    private static final int SCORE_DETAIL_WITH_SCORE_ID = 9;

    static {
        // Every pattern uses the same authority as ExamContract's base URI, so contract URIs and
        // these patterns must change together.
        uriMatcher.addURI("co.ixnotor.exam.ExamProvider", "subject", SUBJECT);

        uriMatcher.addURI("co.ixnotor.exam.ExamProvider", "ministry_question", MINISTRY_QUESTION);
        // # matches one all-digit segment and * any single segment. So .../ministry_question/7/y/t
        // yields this code with path segments [ministry_question, 7, y, t]. The subject id, year
        // and trail are then read at indexes 1, 2 and 3.
        uriMatcher.addURI("co.ixnotor.exam.ExamProvider", "ministry_question" + "/#/*/*", MINISTRY_QUESTION_WITH_IDS);
        // The three filtered question patterns take one, two or three segments after the table
        // name, so a URI can match at most one of them. A non-numeric subject segment matches none
        // of them.
        uriMatcher.addURI("co.ixnotor.exam.ExamProvider", "ministry_question" + "/#", MINISTRY_QUESTION_WITH_SUBJECT_ID);
        uriMatcher.addURI("co.ixnotor.exam.ExamProvider", "ministry_question" + "/#/*", MINISTRY_QUESTION_WITH_YEAR);

        uriMatcher.addURI("co.ixnotor.exam.ExamProvider", "score", SCORE);
        // score_with_subject is a literal segment and only that exact word matches. score_not_sync
        // must be followed by digits; for example, .../score/score_not_sync/0 puts "0" at segment
        // index 2.
        uriMatcher.addURI("co.ixnotor.exam.ExamProvider", "score" + "/score_with_subject", SCORE_WITH_SUBJECT);
        uriMatcher.addURI("co.ixnotor.exam.ExamProvider", "score" + "/score_not_sync/#", SCORE_NOT_SYNC);

        uriMatcher.addURI("co.ixnotor.exam.ExamProvider", "ministry_score_detail", SCORE_DETAIL);
        // * accepts any text, so a non-numeric score id still matches this code and is compared as
        // given.
        uriMatcher.addURI("co.ixnotor.exam.ExamProvider", "ministry_score_detail" + "/*", SCORE_DETAIL_WITH_SCORE_ID);
    }


    @Override
    public boolean onCreate() {
        // Only the helper is fetched here. The file is opened, and its tables are created on first
        // use, when a method later asks for a readable or writable database.
        dbHelper = ExamDatabaseHelper.getInstance(getContext());
        return true;
    }

    /**
     * insertOrThrow raises an SQLException on the first row that breaks a constraint, such as a
     * repeated score_id or a status of 2. The loop stops there, and the caller's transaction
     * decides whether earlier rows are kept.
     */
    private long[] insertRows(SQLiteDatabase db, String table, ContentValues[] data) {
        long[] ids = new long[data.length];
        for (int i = 0; i < data.length; i++){
            db.insertOrThrow(table, null, data[i]);
        }
        return ids;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] data) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            switch (uriMatcher.match(uri)) {
                // Each case sends its change notification before the finally block ends the
                // transaction.
                case SUBJECT:
                    insertRows(db, "subject", data);
                    getContext().getContentResolver().notifyChange(uri,null);
                    break;
                case MINISTRY_QUESTION:
                    insertRows(db, "ministry_question", data);
                    getContext().getContentResolver().notifyChange(uri,null);
                    break;
                case MINISTRY_QUESTION_WITH_IDS:
                    // Filtered question URIs insert into the same table as the plain one. Their
                    // subject, year and trail segments are not put into the rows, so the
                    // ContentValues must carry those columns.
                    insertRows(db, "ministry_question", data);
                    getContext().getContentResolver().notifyChange(uri,null);
                    break;
                case MINISTRY_QUESTION_WITH_SUBJECT_ID:
                    insertRows(db, "ministry_question", data);
                    getContext().getContentResolver().notifyChange(uri,null);
                    break;
                case MINISTRY_QUESTION_WITH_YEAR:
                    insertRows(db, "ministry_question", data);
                    getContext().getContentResolver().notifyChange(uri,null);
                    break;
                case SCORE:
                    insertRows(db, "score", data);
                    getContext().getContentResolver().notifyChange(uri,null);
                    break;
                case SCORE_WITH_SUBJECT:
                    // The join URI inserts into score alone, just like the plain score URI.
                    insertRows(db, "score", data);
                    getContext().getContentResolver().notifyChange(uri,null);
                    break;
                case SCORE_NOT_SYNC:
                    insertRows(db, "score", data);
                    getContext().getContentResolver().notifyChange(uri,null);
                    break;
                case SCORE_DETAIL:
                    insertRows(db, "ministry_score_detail", data);
                    getContext().getContentResolver().notifyChange(uri,null);
                    break;
                case SCORE_DETAIL_WITH_SCORE_ID:
                    insertRows(db, "ministry_score_detail", data);
                    getContext().getContentResolver().notifyChange(uri,null);
                    break;
                // Thrown inside try, so finally still ends the transaction with nothing committed.
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // Reached only when the switch finishes without an exception. It marks the transaction
            // so that endTransaction commits instead of rolling back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Equals the number of rows inserted, because any failure leaves by exception before this
        // point.
        return data.length;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentProviderResult[] result;
        db.beginTransaction();
        try {
            result = super.applyBatch(operations);
            db.setTransactionSuccessful();
            // Returned from inside try; finally still runs endTransaction, which commits because
            // the transaction was just marked successful.
            return result;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case SUBJECT:
                return "vnd.android.cursor.dir/list";
            case MINISTRY_QUESTION:
                return "vnd.android.cursor.dir/list";
            case MINISTRY_QUESTION_WITH_IDS:
                return "vnd.android.cursor.item/list";
            case MINISTRY_QUESTION_WITH_SUBJECT_ID:
                return "vnd.android.cursor.item/list";
            case MINISTRY_QUESTION_WITH_YEAR:
                return "vnd.android.cursor.item/list";
            case SCORE:
                return "vnd.android.cursor.dir/list";
            case SCORE_WITH_SUBJECT:
                return "vnd.android.cursor.dir/list";
            case SCORE_NOT_SYNC:
                return "vnd.android.cursor.dir/list";
            case SCORE_DETAIL:
                return "vnd.android.cursor.dir/list";
            case SCORE_DETAIL_WITH_SCORE_ID:
                return "vnd.android.cursor.dir/list";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] args, String sortOrder) {
        // Queries only read, so a readable database is requested. If this is the first access,
        // opening it runs the helper's onCreate.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            case SUBJECT: {
                QueryBuilder builder = createQueryBuilder("SubjectProvider");
                builder.setTables("subject");
                // For unfiltered URIs, the caller's selection and args are the only restriction on
                // the rows.
                builder.addSelection(selection, args);
                Cursor cursor = builder.query(db, projection, null, null, sortOrder, null);
                // The cursor watches the request URI, so it learns of writes that call
                // notifyChange on that URI.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            case MINISTRY_QUESTION: {
                QueryBuilder builder = createQueryBuilder("MinistryQuestionProvider");
                builder.setTables("ministry_question");
                builder.addSelection(selection, args);
                Cursor cursor = builder.query(db, projection, null, null, sortOrder, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            case MINISTRY_QUESTION_WITH_IDS: {
                QueryBuilder builder = createQueryBuilder("MinistryQuestionProvider");
                builder.setTables("ministry_question");
                // Segments are read by position. For .../ministry_question/7/y/t, get(1) is "7",
                // get(2) is "y" and get(3) is "t". Each is passed as the value for its ?
                // placeholder, not joined into the SQL text.
                builder.addSelection("subject_id" + "=?", uri.getPathSegments().get(1));
                builder.addSelection("year" + "=?", uri.getPathSegments().get(2));
                builder.addSelection("trails" + "=?", uri.getPathSegments().get(3));
                // The caller's selection is added after the filters taken from the path.
                builder.addSelection(selection, args);
                Cursor cursor = builder.query(db, projection, null, null, sortOrder, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            case MINISTRY_QUESTION_WITH_SUBJECT_ID: {
                QueryBuilder builder = createQueryBuilder("MinistryQuestionProvider");
                builder.setTables("ministry_question");
                builder.addSelection("subject_id" + "=?", uri.getPathSegments().get(1));
                builder.addSelection(selection, args);

                // "year" goes in the argument slot that the other cases leave null. This URI is
                // the one ExamContract.getSubjectYears builds, filtered by subject id alone.
                Cursor cursor = builder.query(db, projection, "year", null, sortOrder, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            case MINISTRY_QUESTION_WITH_YEAR: {
                QueryBuilder builder = createQueryBuilder("MinistryQuestionProvider");
                builder.setTables("ministry_question");
                builder.addSelection("subject_id" + "=?", uri.getPathSegments().get(1));
                builder.addSelection("year" + "=?", uri.getPathSegments().get(2));
                builder.addSelection(selection, args);

                // "trails" goes in the slot that the subject case fills with "year". This URI is
                // the one getSubjectTrails builds, filtered by subject and year.
                Cursor cursor = builder.query(db, projection, "trails", null, sortOrder, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            case SCORE: {
                QueryBuilder builder = createQueryBuilder("ScoreProvider");
                builder.setTables("score");
                builder.addSelection(selection, args);
                Cursor cursor = builder.query(db, projection, null, null, sortOrder, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            case SCORE_WITH_SUBJECT: {
                QueryBuilder builder = createQueryBuilder("ScoreProvider");
                // When no order is given, newest scores come first. date is qualified with its
                // table because two tables are joined here.
                if(sortOrder == null) {
                    sortOrder = "score" + "." + "date" + " DESC";
                }

                // An inner join, so a score whose subject_id has no subject row is left out. Both
                // tables have an _id column, so caller projections, selections and sort orders
                // should qualify _id with a table name.
                builder.setTables("score" + "  JOIN " + "subject" + " ON " + "subject" + "." + "_id" + " = " + "score" + "." + "subject_id");
                builder.addSelection(selection, args);
                Cursor cursor = builder.query(db, projection, null, null, sortOrder, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            case SCORE_NOT_SYNC: {
                QueryBuilder builder = createQueryBuilder("ScoreProvider");
                builder.setTables("score");
                // Segment 2 is the numeric status from .../score/score_not_sync/<status>. The
                // table's CHECK allows only 0 and 1, so any other number returns no rows.
                builder.addSelection("status" + "=?",  uri.getPathSegments().get(2));
                builder.addSelection(selection, args);
                Cursor cursor = builder.query(db, projection, null, null, sortOrder, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            case SCORE_DETAIL: {
                QueryBuilder builder = createQueryBuilder("MinistryScoreDetailProvider");
                builder.setTables("ministry_score_detail");
                builder.addSelection(selection, args);
                Cursor cursor = builder.query(db, projection, null, null, sortOrder, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            case SCORE_DETAIL_WITH_SCORE_ID: {
                QueryBuilder builder = createQueryBuilder("MinistryScoreDetailProvider");
                // Inner joins drop any detail row whose score, question or subject row is missing.
                // The detail's score_id column is INTEGER while score's is TEXT, so equality
                // between them follows SQLite's affinity rules for comparing columns.
                builder.setTables(
                        "ministry_score_detail"
                                + " JOIN " + "score"
                                + " ON " + "score" + "." + "score_id" + " = " + "ministry_score_detail" + "." + "score_id"
                                + " JOIN " + "ministry_question"
                                + " ON " + "ministry_question" + "." + "_id" + " = " + "ministry_score_detail" + "." + "question_id"
                                + " JOIN " + "subject"
                                + " ON " + "subject" + "." + "_id" + " = " + "score" + "." + "subject_id"
                );
                // Qualified because score_id exists in both ministry_score_detail and score.
                builder.addSelection("ministry_score_detail" + "." + "score_id" + "=?", uri.getPathSegments().get(1));
                builder.addSelection(selection, args);
                Cursor cursor = builder.query(db, projection, null, null, sortOrder, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
        }
        // Reached only when match() gives NO_MATCH, since every case above returns.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case SUBJECT: {
                // insertOrThrow raises SQLException on a NOT NULL, CHECK or UNIQUE violation
                // instead of returning -1. So the notification and the returned URI follow only a
                // successful insert.
                long id = db.insertOrThrow("subject", null, values);
                getContext().getContentResolver().notifyChange(uri,null);
                return ContentUris.withAppendedId(uri, id);
            }
            case MINISTRY_QUESTION: {
                long id = db.insertOrThrow("ministry_question", null, values);
                getContext().getContentResolver().notifyChange(uri,null);
                return ContentUris.withAppendedId(uri, id);
            }
            case MINISTRY_QUESTION_WITH_IDS: {
                // As in bulkInsert, the segments of a filtered question URI are not written into
                // the row.
                long id = db.insertOrThrow("ministry_question", null, values);
                getContext().getContentResolver().notifyChange(uri,null);
                return ContentUris.withAppendedId(uri, id);
            }
            case MINISTRY_QUESTION_WITH_SUBJECT_ID: {
                long id = db.insertOrThrow("ministry_question", null, values);
                getContext().getContentResolver().notifyChange(uri,null);
                return ContentUris.withAppendedId(uri, id);
            }
            case MINISTRY_QUESTION_WITH_YEAR: {
                long id = db.insertOrThrow("ministry_question", null, values);
                getContext().getContentResolver().notifyChange(uri,null);
                return ContentUris.withAppendedId(uri, id);
            }
            case SCORE: {
                long id = db.insertOrThrow("score", null, values);
                getContext().getContentResolver().notifyChange(uri,null);
                return ContentUris.withAppendedId(uri, id);
            }
            case SCORE_WITH_SUBJECT: {
                // The join URI writes to score alone.
                long id = db.insertOrThrow("score", null, values);
                getContext().getContentResolver().notifyChange(uri,null);
                return ContentUris.withAppendedId(uri, id);
            }
            case SCORE_NOT_SYNC: {
                long id = db.insertOrThrow("score", null, values);
                getContext().getContentResolver().notifyChange(uri,null);
                return ContentUris.withAppendedId(uri, id);
            }
            case SCORE_DETAIL: {
                long id = db.insertOrThrow("ministry_score_detail", null, values);
                getContext().getContentResolver().notifyChange(uri,null);
                return ContentUris.withAppendedId(uri, id);
            }
            case SCORE_DETAIL_WITH_SCORE_ID: {
                long id = db.insertOrThrow("ministry_score_detail", null, values);
                getContext().getContentResolver().notifyChange(uri,null);
                return ContentUris.withAppendedId(uri, id);
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] args) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case SUBJECT: {
                QueryBuilder builder = createQueryBuilder("SubjectProvider");
                builder.addSelection(selection, args);
                builder.setTables("subject");
                int affected = builder.update(db, values);
                if (affected > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return affected;
            }
            case MINISTRY_QUESTION: {
                QueryBuilder builder = createQueryBuilder("MinistryQuestionProvider");
                builder.addSelection(selection, args);
                builder.setTables("ministry_question");
                int affected = builder.update(db, values);
                if (affected > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return affected;
            }
            case MINISTRY_QUESTION_WITH_IDS: {
                QueryBuilder builder = createQueryBuilder("MinistryQuestionProvider");
                // Uses the same positional segment filters as query, so an update through this URI
                // touches only rows that query would return for it.
                builder.addSelection("subject_id" + "=?", uri.getPathSegments().get(1));
                builder.addSelection("year" + "=?", uri.getPathSegments().get(2));
                builder.addSelection("trails" + "=?", uri.getPathSegments().get(3));
                builder.addSelection(selection, args);
                builder.setTables("ministry_question");
                int affected = builder.update(db, values);
                if (affected > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return affected;
            }
            case MINISTRY_QUESTION_WITH_SUBJECT_ID: {
                QueryBuilder builder = createQueryBuilder("MinistryQuestionProvider");
                builder.addSelection("subject_id" + "=?", uri.getPathSegments().get(1));
                builder.addSelection(selection, args);

                builder.setTables("ministry_question");
                int affected = builder.update(db, values);
                if (affected > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return affected;
            }
            case MINISTRY_QUESTION_WITH_YEAR: {
                QueryBuilder builder = createQueryBuilder("MinistryQuestionProvider");
                builder.addSelection("subject_id" + "=?", uri.getPathSegments().get(1));
                builder.addSelection("year" + "=?", uri.getPathSegments().get(2));
                builder.addSelection(selection, args);

                builder.setTables("ministry_question");
                int affected = builder.update(db, values);
                if (affected > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return affected;
            }
            case SCORE: {
                QueryBuilder builder = createQueryBuilder("ScoreProvider");
                builder.addSelection(selection, args);
                builder.setTables("score");
                int affected = builder.update(db, values);
                if (affected > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return affected;
            }
            case SCORE_WITH_SUBJECT: {
                QueryBuilder builder = createQueryBuilder("ScoreProvider");
                // The join that query uses is not applied here. Updates through this URI change
                // score alone, restricted only by the caller's selection.
                builder.addSelection(selection, args);
                builder.setTables("score");
                int affected = builder.update(db, values);
                if (affected > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return affected;
            }
            case SCORE_NOT_SYNC: {
                QueryBuilder builder = createQueryBuilder("ScoreProvider");
                // Segment 2 holds the status filter, exactly as in query.
                builder.addSelection("status" + "=?",  uri.getPathSegments().get(2));
                builder.addSelection(selection, args);
                builder.setTables("score");
                int affected = builder.update(db, values);
                if (affected > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return affected;
            }
            case SCORE_DETAIL: {
                QueryBuilder builder = createQueryBuilder("MinistryScoreDetailProvider");
                builder.addSelection(selection, args);
                builder.setTables("ministry_score_detail");
                int affected = builder.update(db, values);
                if (affected > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return affected;
            }
            case SCORE_DETAIL_WITH_SCORE_ID: {
                QueryBuilder builder = createQueryBuilder("MinistryScoreDetailProvider");
                // The table-qualified column still resolves, because ministry_score_detail is the
                // only table set for this update.
                builder.addSelection("ministry_score_detail" + "." + "score_id" + "=?", uri.getPathSegments().get(1));
                builder.addSelection(selection, args);

                builder.setTables("ministry_score_detail");
                int affected = builder.update(db, values);
                if (affected > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                return affected;
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case SUBJECT: {
                QueryBuilder builder = createQueryBuilder("SubjectProvider");
                builder.addSelection(selection, args);
                builder.setTables("subject");
                int affected = builder.delete(db);
                getContext().getContentResolver().notifyChange(uri, null);

                return affected;
            }
            case MINISTRY_QUESTION: {
                QueryBuilder builder = createQueryBuilder("MinistryQuestionProvider");
                builder.addSelection(selection, args);
                builder.setTables("ministry_question");
                int affected = builder.delete(db);
                getContext().getContentResolver().notifyChange(uri, null);

                return affected;
            }
            case MINISTRY_QUESTION_WITH_IDS: {
                QueryBuilder builder = createQueryBuilder("MinistryQuestionProvider");
                // Deletes only the questions of one subject, year and trail, taken from segments 1
                // to 3.
                builder.addSelection("subject_id" + "=?", uri.getPathSegments().get(1));
                builder.addSelection("year" + "=?", uri.getPathSegments().get(2));
                builder.addSelection("trails" + "=?", uri.getPathSegments().get(3));
                builder.addSelection(selection, args);
                builder.setTables("ministry_question");
                int affected = builder.delete(db);
                getContext().getContentResolver().notifyChange(uri, null);

                return affected;
            }
            case MINISTRY_QUESTION_WITH_SUBJECT_ID: {
                QueryBuilder builder = createQueryBuilder("MinistryQuestionProvider");
                // Only the subject filter applies, so every year and trail of that subject is
                // deleted.
                builder.addSelection("subject_id" + "=?", uri.getPathSegments().get(1));
                builder.addSelection(selection, args);

                builder.setTables("ministry_question");
                int affected = builder.delete(db);
                getContext().getContentResolver().notifyChange(uri, null);
                return affected;
            }
            case MINISTRY_QUESTION_WITH_YEAR: {
                QueryBuilder builder = createQueryBuilder("MinistryQuestionProvider");
                builder.addSelection("subject_id" + "=?", uri.getPathSegments().get(1));
                builder.addSelection("year" + "=?", uri.getPathSegments().get(2));
                builder.addSelection(selection, args);

                builder.setTables("ministry_question");
                int affected = builder.delete(db);
                getContext().getContentResolver().notifyChange(uri, null);
                return affected;
            }
            case SCORE: {
                QueryBuilder builder = createQueryBuilder("ScoreProvider");
                builder.addSelection(selection, args);
                builder.setTables("score");
                int affected = builder.delete(db);
                getContext().getContentResolver().notifyChange(uri, null);
                return affected;
            }
            case SCORE_WITH_SUBJECT: {
                // As in update, the join URI deletes from score alone, and the matching detail
                // rows stay.
                QueryBuilder builder = createQueryBuilder("ScoreProvider");
                builder.addSelection(selection, args);
                builder.setTables("score");
                int affected = builder.delete(db);
                getContext().getContentResolver().notifyChange(uri, null);
                return affected;
            }
            case SCORE_NOT_SYNC: {
                QueryBuilder builder = createQueryBuilder("ScoreProvider");
                builder.addSelection("status" + "=?",  uri.getPathSegments().get(2));
                builder.addSelection(selection, args);
                builder.setTables("score");
                int affected = builder.delete(db);
                getContext().getContentResolver().notifyChange(uri, null);
                return affected;
            }
            case SCORE_DETAIL: {
                QueryBuilder builder = createQueryBuilder("MinistryScoreDetailProvider");
                builder.addSelection(selection, args);
                builder.setTables("ministry_score_detail");
                int affected = builder.delete(db);
                getContext().getContentResolver().notifyChange(uri, null);
                return affected;
            }
            case SCORE_DETAIL_WITH_SCORE_ID: {
                QueryBuilder builder = createQueryBuilder("MinistryScoreDetailProvider");
                // Removes the detail rows of one score, keyed by segment 1; the score row itself
                // is kept.
                builder.addSelection("ministry_score_detail" + "." + "score_id" + "=?", uri.getPathSegments().get(1));
                builder.addSelection(selection, args);
                builder.setTables("ministry_score_detail");
                int affected = builder.delete(db);
                getContext().getContentResolver().notifyChange(uri, null);
                return affected;
            }
        }
        // Reached only for URIs the matcher does not recognise.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
}
