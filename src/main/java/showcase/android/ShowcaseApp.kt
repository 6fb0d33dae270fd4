package showcase.android

import android.app.Application
import java.util.concurrent.Executors
import showcase.android.ui.BaseActivity

class ShowcaseApp : Application() {

    lateinit var applicationComponent: ApplicationComponent
        private set

    /**
     * The resumed activity, which the web app's bridge calls act on; null while none is resumed.
     */
    var currentActivity: BaseActivity? = null
        private set

    private val backgroundExecutor = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()
        applicationComponent = DaggerApplicationComponent.builder()
                .application(this)
                .build()
    }

    fun setCurrentActivity(activity: BaseActivity) {
        currentActivity = activity
    }

    /**
     * Clears only if [activity] is still the current one, so a paused activity does not clear the
     * one that resumed before it paused.
     */
    fun clearCurrentActivity(activity: BaseActivity) {
        if (currentActivity === activity) {
            currentActivity = null
        }
    }

    fun executeInBackground(task: Runnable) {
        backgroundExecutor.execute(task)
    }
}
