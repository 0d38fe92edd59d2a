package co.ixnotor.exam

import android.app.Application
import co.ixnotor.exam.util2.LocaleHelper
import com.app.monitor.AppMonitor

class ExamApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        LocaleHelper.applyLocale(this)
        // The locale is always applied, but monitoring is skipped under the test harness.
        if (AppMonitor.isInTestHarness(this)) return
        AppMonitor.install(this)
    }
}
