/*
 * Holds one saved exam result: the subject, the exam type, a Long date and the score.
 */
package co.ixnotor.exam.model

data class Score(
  private val id: Int = 0,
  var scoreId: String? = null,
  var subjectId: Int = 0,
  val subjectName: String? = null,
  var examType: String? = null,
  var date: Long = 0,
  var examScore: Int = 0
)
