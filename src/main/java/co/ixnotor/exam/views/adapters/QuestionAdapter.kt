/*
 * Shows one question and its four answers in a RecyclerView. Row 0 holds the question text and an
 * optional image, and rows 1 to 4 hold answers A to D. The adapter keeps one selected row in
 * selectedPosition, and an answer row is marked when its position matches. In practice mode,
 * tapping a row selects it and reports the row to the OnAnswerListener. Otherwise the selection is
 * set from outside through selectAnswer, which shifts an answer index by one to a row. Every
 * change of selection rebinds all rows.
 */
package co.ixnotor.exam.views.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.view.ViewGroup

import co.ixnotor.exam.R
import co.ixnotor.exam.model.Question
import co.ixnotor.exam.util.inflateView

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.answer_list_item.*
import kotlinx.android.synthetic.main.question_list_item.*

class QuestionAdapter(private val mContext: Context, private val mQuestion: Question, private val practiceMode: Boolean)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var listener: OnAnswerListener? = null
    // -1 means nothing is selected, since no row has that position.
    private var selectedPosition: Int = -1

    inner class QuestionViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(ques: Question) {
            examQuestion.text = ques.question

            if (ques.questionImages != null && ques.questionImages != "") {
                // Image entries are separated by ";;"; the Base64 payload follows the first comma
                val image = ques.questionImages?.split(";;")!!
                 // For an entry such as "prefix,payload", the split gives ["prefix", "payload"],
                 // and index 1 is decoded. Only the first entry before ";;" is shown.
                 val imageString = image[0].split(",")
                val encodedImage = imageString[1]

                questionImage.setImageBitmap(decodeBase64Image(encodedImage))
                questionImage.visibility = View.VISIBLE
            } else {
                questionImage.visibility = View.GONE
            }
        }
    }

    inner class AnswerViewHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bind(ques: Question, position: Int) {
            val answerLabels = arrayOf("A","B", "C", "D")

            // Positions 1 to 4 map to labels A to D, so position 3 shows C. Row 0 never reaches
            // here, because it is bound as a question.
            answerNumber.text = answerLabels[position -1]

            // The row position, 1 to 4, is passed unchanged to getAnswer.
            answerText.text = mQuestion.answers?.getAnswer(position)

            if(selectedPosition == position) {
                answerSelected.visibility = View.VISIBLE
                // Outside practice mode, the selection mark is tinted with the correct-answer color.
                if(!practiceMode) {
                    answerSelected.setColorFilter(ContextCompat.getColor(mContext, R.color.color_correct_answer))
                }
            } else {
                answerSelected.visibility = View.INVISIBLE
            }

            // Rows respond to taps only in practice mode. setListener must be called before a tap,
            // or the !! throws.
            if(practiceMode) {
                // Each bind sets a fresh listener. adapterPosition is read at tap time, and the
                // resulting selectedPosition is reported.
                itemView.setOnClickListener {
                    selectAnswer(adapterPosition)
                    listener!!.onAnswerSelected(selectedPosition)
                }
            }
        }
    }

    fun setListener(listener: OnAnswerListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType comes from getItemViewType, which gives 0 only for row 0.
        return if(viewType == 0) {
            QuestionViewHolder(parent.inflateView(R.layout.question_list_item))
        } else {
            AnswerViewHolder(parent.inflateView(R.layout.answer_list_item))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder.itemViewType == 0) {
            (holder as QuestionViewHolder).bind(mQuestion)
        } else {
            (holder as AnswerViewHolder).bind(mQuestion, position)
        }
    }

    private fun decodeBase64Image(encodedImage: String) : Bitmap {
        val decodedBytes = Base64.decode(encodedImage, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
    }

    fun selectAnswer(position: Int) {
        // In practice mode the value is already a row position. Otherwise it is shifted by one, so
        // answer index 0 selects row 1 (A).
        selectedPosition = if(practiceMode) position else position + 1
        // Rebinding every row hides the old mark and shows the new one.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // The count is fixed at one question row plus four answer rows, matching the four labels
        // in AnswerViewHolder.
        return 5
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }

    interface OnAnswerListener {
        fun onAnswerSelected(item: Int)
    }
}
