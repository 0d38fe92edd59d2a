/*
 * Holds a subject's id, its name, a colour string and the id of the branch it belongs to.
 */
package co.ixnotor.exam.model

data class Subject(
  var id: Int = 0,
  var subjectName: String? = null,
  var subjectColor: String? = null,
  var branchId: Int = 0
)
