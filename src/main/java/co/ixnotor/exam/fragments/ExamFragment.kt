/*
 * Supplies SubjectListFragment with the exam title and an intent that opens ExamDetailActivity
 * from this fragment's activity.
 */
package co.ixnotor.exam.fragments

import android.content.Intent
import co.ixnotor.exam.R
import co.ixnotor.exam.activities.ExamDetailActivity

class ExamFragment : SubjectListFragment() {

    override fun getTitle(): String {
        return getString(R.string.nav_title_exam)
    }

    override fun getDetailIntent(): Intent {
        return Intent(activity, ExamDetailActivity::class.java)
    }
}
