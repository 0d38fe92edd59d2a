/*
 * Holds one exam result along with its answered questions, subject, exam type, year and trail.
 */
package co.ixnotor.exam.model

data class ScoreDetail(
  var scoreId: String? = null,
  var subject: String? = null,
  var examType: String? = null,
  var date: Long = 0,
  var result: Int = 0,
  var questions: List<Question>? = null,
  var year: String? = null,
  var trail: String? = null,
  private var chapter: Int = 0
)
