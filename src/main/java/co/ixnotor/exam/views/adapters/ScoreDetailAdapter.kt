/*
 * Shows an exam result in a RecyclerView. Position 0 is a summary card for the ScoreDetail, and
 * each later position is one question with its four options and marks. getItemCount and
 * getItemViewType place question i at position i + 1, and onBindViewHolder subtracts one to find
 * it again. Answer rows first hide all four mark icons, then markCorrectAnswer and
 * markAnswerResult show a check or cancel icon by option index 0 to 3. Taps on the summary's two
 * buttons go to the ActionListener, which must be set before the user can tap them.
 */
package co.ixnotor.exam.views.adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import co.ixnotor.exam.R
import co.ixnotor.exam.model.Question
import co.ixnotor.exam.model.ScoreDetail
import co.ixnotor.exam.util.inflateView
import co.ixnotor.exam.util.setRelativeTime
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.score_detail_answers_list_item.*
import kotlinx.android.synthetic.main.score_detail_summary_list_item.*

class ScoreDetailAdapter(private val mContext: Context, private val scoreDetail: ScoreDetail?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Stays null until setActionListener is called. The summary's click handlers use !!, so a tap
    // before then throws.
    private var actionListener: ActionListener? = null

    companion object {
        private const val TYPE_SCORE_DETAIL = 0
        private const val TYPE_QUESTION_DETAIL = 1
    }

    // Holds one listener, and a later call replaces the earlier one.
    fun setActionListener(listener: ActionListener) {
        this.actionListener = listener
    }

    // Any view type other than TYPE_SCORE_DETAIL gets an answer row. Each layout must supply the
    // synthetic view ids that its holder reads.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_SCORE_DETAIL) {
            val view = parent.inflateView(R.layout.score_detail_summary_list_item)
            ScoreViewHolder(view)
        } else {
            val view = parent.inflateView(R.layout.score_detail_answers_list_item)
            AnswerViewHolder(view)
        }
    }

    // Position 0 binds the summary. Any other position indexes questions at position - 1, so
    // position 3 binds questions[2]. Both paths force scoreDetail and questions to be non-null,
    // but getItemCount returns 0 for a null scoreDetail, so no bind happens then.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder.itemViewType == TYPE_SCORE_DETAIL) {
            val scoreHolder = holder as ScoreViewHolder
            scoreHolder.bind(scoreDetail!!)
        } else {
            val answerHolder = holder as AnswerViewHolder
            answerHolder.bind(scoreDetail?.questions!![position - 1])
        }
    }

    // Maps index 0..3 to images 1..4, and any other index shows nothing. It only sets the icon,
    // tint and visibility, and relies on bind to have hidden the others first.
    private fun markCorrectAnswer(holder: AnswerViewHolder, answer: Int) {

        when (answer) {
            0 -> {
                holder.iv_answer_image1.setImageResource(R.drawable.ic_check_circle)
                holder.iv_answer_image1.setColorFilter(ContextCompat.getColor(mContext, R.color.color_correct_answer))
                holder.iv_answer_image1.visibility = View.VISIBLE
            }
            1 -> {
                holder.iv_answer_image2.setImageResource(R.drawable.ic_check_circle)
                holder.iv_answer_image2.setColorFilter(ContextCompat.getColor(mContext, R.color.color_correct_answer))
                holder.iv_answer_image2.visibility = View.VISIBLE
            }
            2 -> {
                holder.iv_answer_image3.setImageResource(R.drawable.ic_check_circle)
                holder.iv_answer_image3.setColorFilter(ContextCompat.getColor(mContext, R.color.color_correct_answer))
                holder.iv_answer_image3.visibility = View.VISIBLE
            }
            3 -> {
                holder.iv_answer_image4.setImageResource(R.drawable.ic_check_circle)
                holder.iv_answer_image4.setColorFilter(ContextCompat.getColor(mContext, R.color.color_correct_answer))
                holder.iv_answer_image4.visibility = View.VISIBLE
            }
        }
    }

    // Puts the check on the correct option first, then a cancel on the user's choice. The caller
    // only comes here when the two differ, so the cancel never lands on the check.
    private fun markAnswerResult(holder: AnswerViewHolder, correctAnswer: Int, userAnswer: Int) {

        markCorrectAnswer(holder, correctAnswer)

        when (userAnswer) {
            0 -> {
                holder.iv_answer_image1.setImageResource(R.drawable.ic_cancel)
                holder.iv_answer_image1.setColorFilter(ContextCompat.getColor(mContext, R.color.color_wrong_answer))
                holder.iv_answer_image1.visibility = View.VISIBLE
            }
            1 -> {
                holder.iv_answer_image2.setImageResource(R.drawable.ic_cancel)
                holder.iv_answer_image2.setColorFilter(ContextCompat.getColor(mContext, R.color.color_wrong_answer))
                holder.iv_answer_image2.visibility = View.VISIBLE
            }
            2 -> {
                holder.iv_answer_image3.setImageResource(R.drawable.ic_cancel)
                holder.iv_answer_image3.setColorFilter(ContextCompat.getColor(mContext, R.color.color_wrong_answer))
                holder.iv_answer_image3.visibility = View.VISIBLE
            }
            3 -> {
                holder.iv_answer_image4.setImageResource(R.drawable.ic_cancel)
                holder.iv_answer_image4.setColorFilter(ContextCompat.getColor(mContext, R.color.color_wrong_answer))
                holder.iv_answer_image4.visibility = View.VISIBLE
            }
            -1 -> {
                // Each guard skips the correct option so its check icon is kept.
                if (correctAnswer != 0) {
                    holder.iv_answer_image1.setImageResource(R.drawable.ic_cancel)
                    holder.iv_answer_image1.setColorFilter(ContextCompat.getColor(mContext, R.color.color_wrong_answer))
                    holder.iv_answer_image1.visibility = View.VISIBLE
                }

                if (correctAnswer != 1) {
                    holder.iv_answer_image2.setImageResource(R.drawable.ic_cancel)
                    holder.iv_answer_image2.setColorFilter(ContextCompat.getColor(mContext, R.color.color_wrong_answer))
                    holder.iv_answer_image2.visibility = View.VISIBLE
                }

                if (correctAnswer != 2) {
                    holder.iv_answer_image3.setImageResource(R.drawable.ic_cancel)
                    holder.iv_answer_image3.setColorFilter(ContextCompat.getColor(mContext, R.color.color_wrong_answer))
                    holder.iv_answer_image3.visibility = View.VISIBLE
                }

                if (correctAnswer != 3) {
                    holder.iv_answer_image4.setImageResource(R.drawable.ic_cancel)
                    holder.iv_answer_image4.setColorFilter(ContextCompat.getColor(mContext, R.color.color_wrong_answer))
                    holder.iv_answer_image4.visibility = View.VISIBLE
                }
            }
        }
    }

    // One summary row plus one row per question, so 10 questions give 11 items. A non-null
    // scoreDetail whose questions is null throws here.
    override fun getItemCount() = if (scoreDetail == null) 0 else scoreDetail.questions!!.size + 1

    // Only the first position is the summary, and every later one is a question.
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_SCORE_DETAIL else TYPE_QUESTION_DETAIL
    }

    // Declared inner so it can read mContext and actionListener from the adapter.
    inner class ScoreViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(mScoreDetail: ScoreDetail) {
            // Compares the exact string, and any other examType value gets the book label.
            val examType = if (mScoreDetail.examType == "Ministry Exam") mContext.getString(R.string.exam_type_ministry)
                            else mContext.getString(R.string.exam_type_book)
            scoreDetailTitle.text = mScoreDetail.subject
            scoreDetailType.text = examType
            scoreDetailDate.setRelativeTime(mContext, mScoreDetail.date)

            // The same result value feeds both the percentage text and the progress bar.
            scoreDetailProgress.text = mScoreDetail.result.toString() + "%"
            scoreProgress.progress = mScoreDetail.result
            // The thresholds are checked from the top down. For example, 75 fails >= 90, matches
            // >= 70 and gets the good color, while 49 falls to the fail color.
            when {
                mScoreDetail.result >= 90 -> scoreProgress.finishedStrokeColor = ContextCompat.getColor(mContext, R.color.score_excellent_color)
                mScoreDetail.result >= 70 -> scoreProgress.finishedStrokeColor = ContextCompat.getColor(mContext, R.color.score_good_color)
                mScoreDetail.result >= 50 -> scoreProgress.finishedStrokeColor = ContextCompat.getColor(mContext, R.color.score_accept_color)
                else -> scoreProgress.finishedStrokeColor = ContextCompat.getColor(mContext, R.color.score_fail_color)
            }


            // The handlers are set again on every bind and read actionListener at tap time, so a
            // listener set after binding is still used.
            scoreExamAgain.setOnClickListener {
                actionListener!!.onExamAgainClick()
            }

            scoreShare.setOnClickListener {
                actionListener!!.onShareClick()
            }
        }
    }

    inner class AnswerViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer {

        /**
         * The option labels are fixed as A to D. Each option text is null when answers is null.
         */
        fun bind(que: Question) {
            examQuestion.text = que.question
            tv_answer_number1.text = "A"
            tv_answer_text1.text = que.answers?.answerOption1
            tv_answer_number2.text = "B"
            tv_answer_text2.text = que.answers?.answerOption2
            tv_answer_number3.text = "C"
            tv_answer_text3.text = que.answers?.answerOption3
            tv_answer_number4.text = "D"
            tv_answer_text4.text = que.answers?.answerOption4

            // Views are recycled, so all four icons are hidden first. Without this, marks from a
            // previously bound question would stay visible.
            iv_answer_image1.visibility = View.INVISIBLE
            iv_answer_image2.visibility = View.INVISIBLE
            iv_answer_image3.visibility = View.INVISIBLE
            iv_answer_image4.visibility = View.INVISIBLE

            // A matching answer shows only the check on that option. Otherwise markAnswerResult
            // shows both the check and the cancel marks.
            if (que.correctAnswer == que.userAnswer) {
                markCorrectAnswer(this, que.correctAnswer)
            } else {
                markAnswerResult(this, que.correctAnswer, que.userAnswer)
            }
        }
    }

    // Receives the summary card's share and retake taps, and is attached through
    // setActionListener.
    interface ActionListener {
        fun onShareClick()
        fun onExamAgainClick()
    }
}
