/*
 * Holds a question's four answer options, which Gson maps from the JSON keys answer_option_1 to
 * answer_option_4.
 */
package co.ixnotor.exam.model

import android.content.res.Resources
import com.google.gson.annotations.SerializedName

data class Answers(
  @SerializedName(value = "answer_option_1") val answerOption1: String?,
  @SerializedName(value = "answer_option_2") val answerOption2: String?,
  @SerializedName(value = "answer_option_3") val answerOption3: String?,
  @SerializedName(value = "answer_option_4") val answerOption4: String?
) {
  /**
   * Option numbers are 1-based: getAnswer(2) returns answerOption2, while 0 or 5 throws
   * Resources.NotFoundException.
   */
  fun getAnswer(index: Int) = when(index) {
    1 -> answerOption1
    2 -> answerOption2
    3 -> answerOption3
    4 -> answerOption4
    else -> throw Resources.NotFoundException("Answer not found")
  }
}
