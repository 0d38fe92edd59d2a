/*
 * Reuses ExamDetailActivity2 unchanged, except that isPracticeMode always returns false.
 */
package co.ixnotor.exam.activities

class TrainingDetailActivity : ExamDetailActivity2() {
    override fun isPracticeMode(): Boolean {
        return false
    }
}
