/*
 * Lists past exam scores. Each row shows the subject, the exam type, a relative date and a
 * percentage badge colored by score band. The list may start as null and then counts as empty.
 * setScores replaces it, refreshes the rows and shows mEmptyView only when the new list has no
 * items. Tapping a row passes its Score to the itemClick callback given at construction.
 */
package co.ixnotor.exam.views.adapters

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import co.ixnotor.exam.R
import co.ixnotor.exam.model.Score
import co.ixnotor.exam.util.inflateView
import co.ixnotor.exam.util.setRelativeTime

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.score_list_item.*

class ScoreAdapter(
        private var scores: List<Score>?,
        private val mContext: Context,
        private val mEmptyView: View,
        private val itemClick: (Score) -> Unit
): RecyclerView.Adapter<ScoreAdapter.ScoreViewHolder>() {

    inner class ScoreViewHolder(override val containerView: View, private val itemClick: (Score) -> Unit): RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(score: Score) {
            val color: Int

            val result = scoreResult
            // mutate() gives this badge its own drawable state, so setting its color does not
            // recolor other views that share the same background resource.
            val resultBackground = result.background.mutate() as GradientDrawable

            // The bands are 90 and up, 70 up to 90, 50 up to 70, and below 50. For example, a
            // score of 75 gets the good color.
            if(score.examScore >= 90) {
                color = ContextCompat.getColor(mContext, R.color.score_excellent_color)
                resultBackground.setColor(color)
            } else if(score.examScore >= 70) {
                color = ContextCompat.getColor(mContext, R.color.score_good_color)
                resultBackground.setColor(color)
            } else if(score.examScore >= 50) {
                color = ContextCompat.getColor(mContext, R.color.score_accept_color)
                resultBackground.setColor(color)
            } else {
                color = ContextCompat.getColor(mContext, R.color.score_fail_color)
                resultBackground.setColor(color)
            }

            // Only the exact text "Ministry Exam" gets the ministry label. Any other value,
            // including other spellings, shows the book label.
            val examType = if(score.examType == "Ministry Exam")  {
                mContext.getString(R.string.exam_type_ministry)
            } else {
                mContext.getString(R.string.exam_type_book)
            }

            scoreSubject.text = score.subjectName
            scoreType.text = examType
            scoreDate.setRelativeTime(mContext, score.date)
            result.text = "${score.examScore}%"

            // The listener is reset on each bind, so a recycled row reports the score it now
            // shows.
            itemView.setOnClickListener { itemClick(score) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScoreViewHolder {
        val view = parent.inflateView(R.layout.score_list_item)
        return ScoreViewHolder(view, itemClick)
    }

    override fun onBindViewHolder(holder: ScoreViewHolder, position: Int) {
        // scores is non-null here, because getItemCount returns 0 for null and no rows are bound
        // then.
        val score = scores!![position]
        holder.bind(score)
    }

    override fun getItemCount(): Int {
        return scores?.size ?: 0
    }

    fun setScores(scores: List<Score>) {
        this.scores = scores
        notifyDataSetChanged()

        // itemCount reads the list just set, so an empty list shows the empty view and any items
        // hide it.
        mEmptyView.visibility = if(itemCount == 0) View.VISIBLE else View.GONE
    }
}
