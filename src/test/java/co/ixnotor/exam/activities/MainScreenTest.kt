/*
 * Robolectric tests of MainActivity. Each test runs after reset and sign-in, with branch 1 and
 * is-login true stored in preferences. Services the activity starts are only recorded. The tests
 * take them from the application's started-service queue in order and run a download through
 * TestSupport.download. They then check the subject grid, the download banner, tab switching and
 * the intent a subject tap sends.
 */
package co.ixnotor.exam.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import co.ixnotor.exam.R
import co.ixnotor.exam.TestSupport
import co.ixnotor.exam.TestSupport.app
import co.ixnotor.exam.TestSupport.tab
import co.ixnotor.exam.fragments.*
import co.ixnotor.exam.managers.DownloadDataService
import co.ixnotor.exam.managers.SyncDataService
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Main screen: tabs, subject grid with its download states, and opening a subject. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.signIn()
        // Branch 1 decides which subjects the grid lists, as the five titles in the first test
        // show.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("user-branch", 1).putBoolean("is-login", true).commit()
    }

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.view(id: Int) = findViewById<View>(id)!!
    private fun MainActivity.text(id: Int) = (view(id) as TextView).text.toString()
    private fun MainActivity.items(): List<View> {
        val grid = view(R.id.subjectRecycler) as RecyclerView
        // Waits for at least one laid-out child. Only laid-out children are returned, so their
        // count depends on the screen height.
        TestSupport.waitUntil { grid.childCount > 0 }
        return (0 until grid.childCount).map { grid.getChildAt(it) }
    }
    private fun View.title() = findViewById<TextView>(R.id.subjectTitle)!!.text.toString()
    /**
     * Each call takes the next entry from the application's queue of started services, so the
     * order of calls matters.
     */
    private fun nextService() = shadowOf(app as android.app.Application).nextStartedService

    @Test
    fun opensOnTrainingWithOwnBranchSubjectsAndSwitchesTabs() {
        val a = open()
        assertEquals("Training", a.supportActionBar!!.title)
        // The activity starts DownloadDataService and then SyncDataService, in that order.
        val download = nextService()
        assertEquals(DownloadDataService::class.java.name, download.component!!.className)
        assertEquals(SyncDataService::class.java.name, nextService().component!!.className)
        // Runs the recorded download intent. The status is 1 here and 0 in the failed-download
        // test.
        assertEquals(1, TestSupport.download(download))
        assertEquals(View.VISIBLE, a.view(R.id.subjectRecycler).visibility)
        val items = a.items()
        assertEquals(listOf("Math", "Physic", "Chemical", "English", "Arabic"), items.map { it.title() })
        // The first tile's image background is a plain ColorDrawable with the expected colour.
        assertEquals(Color.parseColor("#2196F3"), (items[0].findViewById<View>(R.id.subjectImage)!!.background as ColorDrawable).color)

        // Visits every tab and ends back on Training. Each tab must show its fragment class and
        // the matching action bar title.
        for ((id, type, title) in listOf(Triple(R.id.nav_exam, ExamFragment::class.java, "Exam"),
                Triple(R.id.nav_score, ScoreFragment::class.java, "Score"),
                Triple(R.id.nav_about, AboutFragment::class.java, "About"),
                Triple(R.id.nav_settings, SettingsFragment::class.java, "Settings"),
                Triple(R.id.nav_training, TrainingSubjectFragment::class.java, "Training"))) {
            a.tab(id)
            assertEquals(type, a.fragmentManager.findFragmentById(R.id.content).javaClass)
            assertEquals(title, a.supportActionBar!!.title)
        }
        // Reselecting the tab already shown keeps the same fragment instance.
        val shown = a.fragmentManager.findFragmentById(R.id.content)
        a.tab(R.id.nav_training)
        assertSame(shown, a.fragmentManager.findFragmentById(R.id.content))
    }

    @Test
    fun failedDownloadOffersTryAgainWhichDownloadsAgain() {
        // With the server stopped, the download fails. The finally block restarts the server for
        // later tests.
        TestSupport.server.stop()
        try {
            val a = open()
            TestSupport.waitUntil { a.view(R.id.downloadTitle).visibility == View.VISIBLE }
            assertEquals("Downloading exams…", a.text(R.id.downloadTitle))
            assertEquals(View.VISIBLE, a.view(R.id.downloadProgressBar).visibility)
            val download = nextService()
            // Discards the SyncDataService start, so the next entry read is the retry's download.
            nextService()
            assertEquals(0, TestSupport.download(download))
            assertEquals("Download failed. Check your connection.", a.text(R.id.downloadTitle))
            assertEquals(View.INVISIBLE, a.view(R.id.downloadProgressBar).visibility)
            assertEquals(View.VISIBLE, a.view(R.id.tryAgain).visibility)

            // Try again resets the banner and starts a new DownloadDataService straight away,
            // without waiting.
            a.view(R.id.tryAgain).performClick()
            assertEquals("Downloading exams…", a.text(R.id.downloadTitle))
            assertEquals(View.VISIBLE, a.view(R.id.downloadProgressBar).visibility)
            assertEquals(View.INVISIBLE, a.view(R.id.tryAgain).visibility)
            assertEquals(DownloadDataService::class.java.name, nextService().component!!.className)
        } finally {
            TestSupport.server.start()
        }
    }

    @Test
    fun downloadEndingWhilePausedShowsTheSubjectsOnReturn() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.waitUntil { screen.get().view(R.id.downloadTitle).visibility == View.VISIBLE }
        // The download's broadcast arrives while the activity is stopped, and after the restart
        // the grid must show the stored subjects.
        screen.pause().stop()
        assertEquals(1, TestSupport.download())
        screen.restart().start().resume()
        assertEquals(View.VISIBLE, screen.get().view(R.id.subjectRecycler).visibility)
        assertEquals(5, screen.get().items().size)
    }

    @Test
    fun tappingSubjectOpensExamTypeDialogForTheTab() {
        // The download runs before the activity opens, so the grid is filled from stored data.
        TestSupport.download()
        val a = open()
        for ((id, exam, detail) in listOf(Triple(R.id.nav_training, false, TrainingDetailActivity::class.java),
                Triple(R.id.nav_exam, true, ExamDetailActivity::class.java))) {
            a.tab(id)
            // The same subject is opened from both tabs. Only is-exam and the class of the wrapped
            // subject-intent differ between them.
            a.items().first { it.title() == "English" }.performClick()
            val started = shadowOf(a).nextStartedActivity
            assertEquals(ExamTypeDialog::class.java.name, started.component!!.className)
            assertEquals("English", started.getStringExtra("subject-title"))
            assertEquals(6, started.getIntExtra("subject-id", -1))
            // The default is the opposite of the expected value, so a missing extra fails the
            // check.
            assertEquals(exam, started.getBooleanExtra("is-exam", !exam))
            assertEquals(detail.name, started.getParcelableExtra<Intent>("subject-intent")!!.component!!.className)
        }
    }
}
