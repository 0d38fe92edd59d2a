package co.ixnotor.exam

import android.app.Application
import co.ixnotor.exam.util2.LocaleHelper
import com.squareup.leakcanary.LeakCanary

class ExamApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        LocaleHelper.applyLocale(this)
        // The locale is always applied, but leak watching is not installed in LeakCanary's own
        // heap-analysis process.
        if (LeakCanary.isInAnalyzerProcess(this)) return
        LeakCanary.install(this)
    }
}
