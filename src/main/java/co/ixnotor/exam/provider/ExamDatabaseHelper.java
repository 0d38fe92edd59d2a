/*
 * Creates and opens the SQLite file that holds subjects, ministry questions, scores and
 * per-question answer details. The helper is handed out as a lazily created singleton, which
 * ExamProvider obtains in its own onCreate. All four tables are created together the first time
 * the file is opened. No foreign keys link them; the provider relates them only through joins.
 */
package co.ixnotor.exam.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ExamDatabaseHelper extends SQLiteOpenHelper {
    private Context context;
    /**
     * volatile makes the instance written inside the lock visible to threads that read it in the
     * unsynchronized first check.
     */
    private volatile static ExamDatabaseHelper instance;

    private ExamDatabaseHelper(Context context) {
        // Only the application context is passed and kept, so the long-lived singleton holds no
        // Activity.
        super(context.getApplicationContext(), "examDatabase.db", null, 1);
        this.context = context.getApplicationContext();
    }

    public static ExamDatabaseHelper getInstance(Context context) {
        if(instance == null) {
            synchronized (ExamDatabaseHelper.class) {
                if(instance == null) {
                    instance = new ExamDatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String subject = "CREATE TABLE " + "subject" + " (" +
                "subject_name" + " TEXT NOT NULL," +
                "branch_id" + " INTEGER NOT NULL CHECK ( " + "branch_id" + " in ('1', '2', '3') )," +
                "subject_color" + " TEXT NOT NULL," +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                ")";

        db.execSQL(subject);

        String ministryQuestion = "CREATE TABLE " + "ministry_question" + " (" +
                "year" + " TEXT NOT NULL," +
                "trails" + " TEXT NOT NULL," +
                "_id" + " INTEGER PRIMARY KEY," +
                "subject_id" + " INTEGER NOT NULL," +
                "question" + " TEXT NOT NULL," +
                "question_images" + " TEXT," +
                "answer_option_1" + " TEXT," +
                "answer_option_2" + " TEXT," +
                "answer_option_3" + " TEXT," +
                "answer_option_4" + " TEXT," +
                "answer_images" + " TEXT," +
                "correct_answer" + " INTEGER NOT NULL" +
                ")";

        db.execSQL(ministryQuestion);

        String score = "CREATE TABLE " + "score" + " (" +
                "score_id" + " TEXT NOT NULL UNIQUE," +
                "subject_id" + " INTEGER NOT NULL," +
                "exam_type" + " TEXT NOT NULL CHECK ( " + "exam_type" + " in ('Ministry Exam', 'Book Exam') )," +
                "date" + " INTEGER NOT NULL," +
                "exam_score" + " INTEGER NOT NULL," +
                "status" + " INTEGER NOT NULL DEFAULT 0 CHECK ( " + "status" + " in ('0', '1') )," +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                ")";

        db.execSQL(score);

        String ministryScoreDetail = "CREATE TABLE " + "ministry_score_detail" + " (" +
                "score_id" + " INTEGER NOT NULL," +
                "question_id" + " INTEGER NOT NULL," +
                "student_answer" + " INTEGER NOT NULL," +
                "status" + " INTEGER NOT NULL DEFAULT 0 CHECK ( " + "status" + " in ('0', '1') )," +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                ")";

        db.execSQL(ministryScoreDetail);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
