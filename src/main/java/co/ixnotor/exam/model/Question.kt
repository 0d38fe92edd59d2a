/*
 * Holds one exam question with its answer options and images, the correct option, and the user's
 * answer, which starts at -1.
 */
package co.ixnotor.exam.model

data class Question(
  var id: Int = 0,
  var subjectId: Int = 0,
  val year: String? = null,
  val trail: String? = null,
  var question: String? = null,
  var questionImages: String? = null,
  var answers: Answers? = null,
  var answersImages: String? = null,
  var correctAnswer: Int = 0,
  var userAnswer: Int = -1
)
