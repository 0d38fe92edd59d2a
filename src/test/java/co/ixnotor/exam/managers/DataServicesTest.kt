package co.ixnotor.exam.managers

import co.ixnotor.exam.TestSupport
import co.ixnotor.exam.TestSupport.app
import co.ixnotor.exam.contract.ExamContract
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataServicesTest {
    @Before
    fun setUp() = TestSupport.reset()

    private fun count(uri: android.net.Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count }

    @Test
    fun downloadFillsTheStore() {
        TestSupport.signIn()
        assertEquals(1, TestSupport.download())
        assertEquals(7, count(ExamContract.Subject.CONTENT_URI))
        assertEquals(19, count(ExamContract.MinistryQuestion.CONTENT_URI))
    }
}
