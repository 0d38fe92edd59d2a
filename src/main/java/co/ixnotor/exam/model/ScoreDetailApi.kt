/*
 * Records a student's answer to one question under the score named by scoreId.
 */
package co.ixnotor.exam.model

data class ScoreDetailApi(
  var id: Int = 0,
  var scoreId: String? = null,
  var questionId: Int = 0,
  var studentAnswer: Int = 0
)
