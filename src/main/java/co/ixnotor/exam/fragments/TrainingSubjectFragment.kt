/*
 * Opens the subject grid for training, giving the training title, so "is-exam" is false, and
 * TrainingDetailActivity as detail target.
 */
package co.ixnotor.exam.fragments

import android.content.Intent

import co.ixnotor.exam.R
import co.ixnotor.exam.activities.TrainingDetailActivity

class TrainingSubjectFragment: SubjectListFragment() {

    override fun getTitle(): String {
        return getString(R.string.nav_title_training)
    }

    override fun getDetailIntent(): Intent {
        return Intent(activity, TrainingDetailActivity::class.java)
    }
}
