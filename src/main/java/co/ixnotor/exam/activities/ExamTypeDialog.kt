/*
 * Lets the user pick a year and a trail for one subject, then forwards those choices to the
 * activity carried in the incoming intent. Loader 0 fetches the subject's years. When it finishes,
 * it fills the year spinner, stores the first year in selectedYear and restarts loader 1, which
 * fetches the trails for selectedYear. Choosing another year also restarts loader 1, so
 * selectedYear must be set before that loader is created. The start button copies the choices into
 * subjectIntent, starts it and closes this screen.
 */
package co.ixnotor.exam.activities

import android.app.LoaderManager
import android.content.CursorLoader
import android.content.Intent
import android.content.Loader
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import co.ixnotor.exam.R
import co.ixnotor.exam.contract.ExamContract
import co.ixnotor.exam.util2.LocaleHelper

class ExamTypeDialog: AppCompatActivity(), LoaderManager.LoaderCallbacks<Cursor> {

  private var selectedYear: String? = null
  private var subjectTitle: String? = null
  private var subjectId = 0
  /**
   * Intent supplied by the caller under subject-intent; launchExam fills it with the selection and
   * starts it.
   */
  private var subjectIntent: Intent? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    LocaleHelper.applyLocale(this)
    setContentView(R.layout.dialog_exam_type)

    val title = intent.getStringExtra("subject-title")
    // Stays -1 when the caller passes no subject-id.
    subjectId = intent.getIntExtra("subject-id", -1)
    subjectIntent = intent.extras?.get("subject-intent") as Intent
    val isExam = intent.getBooleanExtra("is-exam", false)
    // is-exam only chooses between title strings; the forwarded extras are the same either way.
    if (isExam) {
      subjectTitle = getString(R.string.exam_dialog_title, title)
    } else {
      subjectTitle = getString(R.string.training_dialog_title, title)
    }

    val actionBar = supportActionBar

    actionBar?.setTitle(subjectTitle)
    actionBar?.setDisplayHomeAsUpEnabled(true)
    actionBar?.setHomeAsUpIndicator(R.drawable
        .ic_close)

    setupYearSpinner()

    val examType = if (isExam) R.string.exam_dialog_type_title else R.string
        .training_dialog_type_title

    val examTitle = findViewById<TextView>(R.id.examTitle)
    examTitle.text = getString(examType)

    val startExam = findViewById<Button>(R.id.examStart)

    startExam.setOnClickListener { launchExam() }

    val loaderArgs = Bundle()
    // The trail query is not started here; it waits until this year query has produced a first
    // year.
    loaderManager.restartLoader(0, loaderArgs, this)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    super.onOptionsItemSelected(item)
    if (item.itemId == android.R.id.home) {
      onBackPressed()
    }
    // Every item is reported as handled, including items other than home.
    return true
  }

  private fun setupYearSpinner() {
    val yearSpinner = findViewById<Spinner>(R.id.examYear)
    yearSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>, view: View, position:
      Int, id: Long) {
        val spinner = findViewById<Spinner>(R.id.examYear)
        // The year is recorded before the restart because onCreateLoader reads selectedYear to
        // build the trails URI.
        selectedYear = spinner.selectedItem.toString()
        val loaderArguments = Bundle()
        loaderManager.restartLoader(1, loaderArguments, this@ExamTypeDialog)
      }

      override fun onNothingSelected(parent: AdapterView<*>) {
      }
    }
  }

  private fun populateSpinner(cursor: Cursor?, spinner: Spinner?) {
    val strings = mutableListOf<String>()
    cursor?.let {
      // The cursor is rewound because handleLoadResult has already moved it to the first row.
      // Without this, the first year would be left out of the spinner.
      it.moveToPosition(-1)
      while (it.moveToNext()) {
        val str = cursor.getString(0)
        strings.add(str)
      }
    }

    // A null cursor leaves strings empty, so the spinner gets an empty adapter and shows nothing.
    ArrayAdapter(this, android.R.layout.simple_spinner_item, strings).apply {
      setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
      spinner?.adapter = this
    }
  }

  private fun launchExam() {
    // The method returns early only when neither spinner has a selection.
    if (findViewById<Spinner>(R.id.examYear).selectedItemPosition == -1 &&
        findViewById<Spinner>(R.id.examTrail).selectedItemPosition == -1) return

    val spinner = findViewById<Spinner>(R.id.examYear)
    // The All entry is sent as % rather than as a year.
    val year = if (spinner.selectedItem.toString() == "All") {
      "%"
    } else {
      spinner.selectedItem.toString()
    }

    subjectIntent?.putExtra("subject-title", subjectTitle)
    subjectIntent?.putExtra("subject-id", subjectId)
    subjectIntent?.putExtra("exam-type", "Ministry Exam")
    subjectIntent?.putExtra("exam-year", year)
    subjectIntent?.putExtra("exam-trail", findViewById<Spinner>(R.id.examTrail).selectedItem
    .toString())
    startActivity(subjectIntent)
    finish()
  }

  override fun onCreateLoader(loaderId: Int, args: Bundle): Loader<Cursor> {

    var uri: Uri? = null
    var projection: Array<String>? = null
    // Any other loader id leaves uri and projection null.
    when (loaderId) {
      0 -> {
        uri = ExamContract.MinistryQuestion.getSubjectYears(subjectId)
        projection = arrayOf("year")
      }
      1 -> {
        uri = ExamContract.MinistryQuestion.getSubjectTrails(subjectId, selectedYear)
        projection = arrayOf("trails")
      }
    }

    return CursorLoader(this, uri, projection, null, null, null)
  }

  override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
    handleLoadResult(loader, data)
  }

  private fun handleLoadResult(loader: Loader<Cursor>, data: Cursor) {
    // An empty result from either loader clears both spinners.
    if (data.count > 0) {

      when (loader.id) {
        0 -> {
          data.moveToFirst()
          // The first year becomes the default for the trail query that is restarted below.
          selectedYear = data.getString(0)

          val examYearSpinner = findViewById<Spinner>(R.id.examYear)
          populateSpinner(data, examYearSpinner)

          val loaderArguments = Bundle()
          loaderManager.restartLoader(1, loaderArguments, this)
        }
        1 -> populateSpinner(data, findViewById(R.id.examTrail))
        else -> {
        }
      }
    } else {
      populateSpinner(null, findViewById(R.id.examYear))
      populateSpinner(null, findViewById(R.id.examTrail))
    }
  }

  override fun onLoaderReset(loader: Loader<Cursor>) {

  }
}
