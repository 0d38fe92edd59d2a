/*
 * Runs ExamDetailActivity2 with isPracticeMode forced to true.
 */
package co.ixnotor.exam.activities

class ExamDetailActivity : ExamDetailActivity2() {
    override fun isPracticeMode(): Boolean {
        return true
    }
}
