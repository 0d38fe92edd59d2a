/*
 * Runs a multiple-choice exam screen: a cursor loader fills an in-memory list of questions, and
 * the Next and Back buttons step through that list one question at a time. The loader's uri
 * depends on the exam type, so the intent extras are read before the loader is started. In
 * practice mode, picked answers are written back into the list. On finish, a score row with a
 * generated id and the per-question answers go to the content provider before the score detail
 * screen opens. Outside practice mode, each question shows its correct answer and finishing just
 * goes back.
 */
package co.ixnotor.exam.activities

import android.app.LoaderManager
import android.content.ContentValues
import android.content.CursorLoader
import android.content.Intent
import android.content.Loader
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import co.ixnotor.exam.R
import co.ixnotor.exam.managers.SyncDataService
import co.ixnotor.exam.model.Answers
import co.ixnotor.exam.model.Question
import co.ixnotor.exam.contract.ExamContract
import co.ixnotor.exam.util2.LocaleHelper
import co.ixnotor.exam.views.adapters.QuestionAdapter

import com.github.lzyzsd.circleprogress.DonutProgress

/**
 * Subclasses choose practice or review behaviour through isPracticeMode, which is checked on every
 * question shown and again when the exam is finished.
 */
abstract class ExamDetailActivity2 : AppCompatActivity(), LoaderManager.LoaderCallbacks<Cursor> {
    protected abstract fun isPracticeMode(): Boolean
    override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor) {
        loadQuestions(loader!!,  data)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    companion object {
        /**
         * Column order matters: loadQuestions reads these by index 0 to 9, so a reorder here must
         * be matched there.
         */
        private val projection = arrayOf(
                "_id",
                "subject_id",
                "question",
                "question_images",
                "answer_option_1",
                "answer_option_2",
                "answer_option_3",
                "answer_option_4",
                "answer_images",
                "correct_answer"
        )
    }

    /**
     * Zero-based index into questions. showQuestion disables Back at 0 and hides Next on the last
     * question, which keeps both buttons from moving it out of range.
     */
    private var questionNumber: Int = 0
    private var examType: String? = null
    private var examYear: String? = null
    private var examTrail: String? = null
    private var subjectTitle: String? = null
    private var subjectId: Int = 0
    private val questions = ArrayList<Question>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleHelper.applyLocale(this)
        setContentView(R.layout.activity_exam_detail)
        subjectTitle = intent.getStringExtra("subject-title")
        // A missing subject id becomes -1 and is passed unchanged into the question uri.
        subjectId = intent.getIntExtra("subject-id", -1)
        examType = intent.getStringExtra("exam-type")
        examYear = intent.getStringExtra("exam-year")
        examTrail = intent.getStringExtra("exam-trail")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(subjectTitle)

        val bundle = Bundle()
        // The empty bundle only satisfies the non-null args parameter of onCreateLoader, which
        // ignores it.
        loaderManager.restartLoader(1, bundle, this)

        findViewById<Button>(R.id.examNext).setOnClickListener {
            questionNumber++
            showQuestion()
        }
        findViewById<Button>(R.id.examBack).setOnClickListener {
            questionNumber--
            showQuestion()
        }
        findViewById<Button>(R.id.examFinish).setOnClickListener {
            finishExam()
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        return when {
            item.itemId == android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }

    /**
     * Builds a fresh adapter for the current question each time and refreshes the progress and
     * button state around it.
     */
    private fun showQuestion() {
        val questionNavigation = findViewById<FrameLayout>(R.id.questionNavigation)
        questionNavigation.visibility = View.VISIBLE
        val adapter = QuestionAdapter(this, questions[questionNumber], isPracticeMode())
        if(isPracticeMode()) {
            adapter.setListener(object : QuestionAdapter.OnAnswerListener {
                override fun onAnswerSelected(position: Int) {
                    selectAnswer(position)
                }
            })
            // userAnswer is kept zero-based by selectAnswer, so one is added back to give the
            // adapter the position it reported.
            adapter.selectAnswer(questions[questionNumber].userAnswer+ 1)
        }
        else
            adapter.selectAnswer(questions[questionNumber].correctAnswer)
        findViewById<RecyclerView>(R.id.answerRecycler).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.answerRecycler).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.answerRecycler).adapter = adapter
        // Progress counts the shown question as done: question 3 of 8 gives 300 / 8 = 37 percent.
        val percentage = calculatePercentage(questionNumber + 1, questions.size)
        val progress = this.findViewById<DonutProgress>(R.id.progress)
        progress.setProgress(percentage)
        this.findViewById<TextView>(R.id.examPercentage).text = "$percentage%"
        findViewById<Button>(R.id.examBack).isEnabled = questionNumber != 0
        // On the last question, Finish replaces Next. With one question, Finish shows straight
        // away and Back stays disabled.
        if (questionNumber + 1 == questions.size) {
            findViewById<Button>(R.id.examNext).visibility = View.GONE
            findViewById<Button>(R.id.examFinish).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.examNext).visibility = View.VISIBLE
            findViewById<Button>(R.id.examFinish).visibility = View.GONE
        }
    }

    private fun finishExam() {
        if(isPracticeMode()) {
            val score = ContentValues()

            // The same id keys the score row, every answer row and the extra sent to
            // ScoreDetailActivity.
            val scoreId = generateScoreId()

            score.put("score_id", scoreId)
            score.put("subject_id", questions[0].subjectId)
            score.put("exam_type", examType)
            // The stored value is a percentage, not a raw count; see countCorrectAnswers.
            score.put("exam_score", countCorrectAnswers())
            score.put("date", java.util.Date().time)
            contentResolver.insert(ExamContract.Score.CONTENT_URI, score)

            // One row per question, in list order, each tied to the score by scoreId.
            val answers = Array(questions.size, {
                val answer = ContentValues()
                answer.put("score_id", scoreId)
                answer.put("question_id", questions[it].id)
                answer.put("student_answer", questions[it].userAnswer)
                answer
            })

            // Answer rows are only written for "Ministry Exam"; the score row above is inserted
            // for every exam type.
            if(examType == "Ministry Exam") {
                contentResolver.bulkInsert(ExamContract.MinistryScoreDetail.CONTENT_URI, answers)
            }

            val intent = Intent(this, ScoreDetailActivity::class.java)
            intent.putExtra("score-detail-title", subjectTitle)
            intent.putExtra("score-detail-id", scoreId)
            intent.putExtra("score-detail-type", examType)
            startActivity(intent)

            startService(Intent(this, SyncDataService::class.java))

            finish()
        }
        else {
            onBackPressed()
        }
    }

    /**
     * Stores position - 1, so the adapter's first position becomes answer 0.
     */
    private fun selectAnswer(position: Int) {
        val question = questions[questionNumber]
        question.userAnswer = position - 1
        questions[questionNumber] = question
    }

    /**
     * Integer division truncates toward zero: 2 of 3 gives 66. A zero count would throw, but
     * showQuestion only runs once at least one question has loaded.
     */
    private fun calculatePercentage(currentQuestionNumber: Int, numberOfQuestions: Int): Int {
        return (currentQuestionNumber * 100) / numberOfQuestions
    }

    /**
     * Builds a 20-character id: 8 characters from the current time in milliseconds, then 12 random
     * characters, all drawn from PUSH_CHARS.
     */
    private fun generateScoreId(): String {
        // Modeled after base64 web-safe chars, but ordered by ASCII.
        val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"

        val lastPushTime: Long = 0

        // We generate 72-bits of randomness which get turned into 12 characters and appended to the
        // timestamp to prevent collisions with other clients.
        val lastRandChars = CharArray(72)

        var now = java.util.Date().time
        val duplicateTime = now == lastPushTime

        val timeStampChars = CharArray(8)
        var i = 7
        // Writes base-64 digits from the right, so the most significant digit comes first. For
        // example, now = 65 gives index 1 twice, which yields "------00".
        while (i >= 0) {
            timeStampChars[i] = PUSH_CHARS[(now % 64).toInt()]
            now /= 64

            i--
        }
        // Eight base-64 digits hold 48 bits. Any time value that needs more digits is left
        // non-zero here and throws.
        if (now != 0L) throw AssertionError("We should have converted the entire timestamp.")

        var scoreId = timeStampChars.joinToString("")
        var index = 0

        if (!duplicateTime) {
            var i = 0
            while (i < 12) {
                // Each slot holds a raw value from 0 to 63, not a printable character. The loop
                // below maps these values through PUSH_CHARS.
                lastRandChars[i] = (Math.random() * 64).toInt().toChar()
                i++
            }
        } else {
            // Increment the random characters by one, carrying over characters at the highest value.
            var i = 11
            while (i >= 0 && lastRandChars[i].toInt() == 63) {
                lastRandChars[i] = 0.toChar()
                index = i
                i--
            }
            lastRandChars[index]++
        }

        // i is reused from the timestamp loop, where it ended at -1, so it is reset before the
        // appending loop.
        i = 0
        while (i < 12) {
            scoreId += PUSH_CHARS[lastRandChars[i].toInt()]
            i++
        }
        if (scoreId.length != 20) throw AssertionError("Length should be 20.")

        return scoreId
    }

    /**
     * Counts questions whose userAnswer equals correctAnswer and turns the count into a
     * percentage: 7 of 10 gives 70.
     */
    private fun countCorrectAnswers(): Int {
        var correctAnswer = 0
        for(question in questions) {
            if(question.correctAnswer == question.userAnswer)
                correctAnswer++
        }
        return calculatePercentage(correctAnswer, questions.size)
    }

    /**
     * Only "Ministry Exam" gets a uri. For any other exam type the loader is built with a null
     * uri.
     */
    override fun onCreateLoader(id: Int, args: Bundle): Loader<Cursor> {
        var uri: Uri? = null
        if(examType == "Ministry Exam")
            uri = ExamContract.MinistryQuestion.withYearAndTrail(subjectId, examYear, examTrail)
        return CursorLoader(this, uri, projection, null, null, null)
    }

    private fun loadQuestions(loader: Loader<Cursor>?, data: Cursor?){
        // Each row is appended to questions, so rows from an earlier delivery stay in the list.
        while (data!!.moveToNext()) {
            val question = Question()
            question.id = data.getInt(0)
            question.subjectId = data.getInt(1)
            question.question = data.getString(2)
            question.questionImages = data.getString(3)
            question.answers = Answers(data.getString(4), data.getString(5), data.getString(6), data.getString(7))
            question.answersImages = data.getString(8)
            question.correctAnswer = data.getInt(9)
            questions.add(question)
        }
        // The first question is shown only when at least one row arrived. With none, the
        // navigation frame stays in its layout state.
        if(questions.size > 0)
            showQuestion()
    }
}
