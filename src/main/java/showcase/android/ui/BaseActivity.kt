/*
 * Common activity base that tells ShowcaseApp which activity is in front and manages an immersive
 * fullscreen mode. onResume registers the activity and onPause clears it again. The fullscreen
 * state is saved in onSaveInstanceState and reapplied in onCreate after the activity is recreated.
 */
package showcase.android.ui

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.WindowManager
import showcase.android.ApplicationComponent
import showcase.android.ShowcaseApp

abstract class BaseActivity : FragmentActivity() {

    companion object {
        private const val EXTRA_FULLSCREEN = "fullscreen"
    }

    private var isFullscreen = false

    /**
     * True when onCreate received a saved bundle, so subclasses can tell a recreation from a fresh
     * start.
     */
    protected var fromSavedInstanceState = false

    protected val showcaseApp: ShowcaseApp
        get() = applicationContext as ShowcaseApp

    protected val applicationComponent: ApplicationComponent
        get() = showcaseApp.applicationComponent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedInstanceState?.let {
            fromSavedInstanceState = true

            if (it.getBoolean(EXTRA_FULLSCREEN, false)) {
                enableFullscreen()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(EXTRA_FULLSCREEN, isFullscreen)
    }

    override fun onResume() {
        super.onResume()

        showcaseApp.setCurrentActivity(this)
    }

    override fun onPause() {
        super.onPause()

        showcaseApp.clearCurrentActivity(this)
    }

    fun closeApp() {
        // super here is FragmentActivity, so any onBackPressed override in a subclass is bypassed.
        // runOnUiThread lets other threads call this.
        runOnUiThread { super.onBackPressed() }
    }

    fun enableFullscreen() {
        isFullscreen = true

        runOnUiThread {
            // Hides the status and navigation bars. Sticky immersive mode hides them again after a
            // swipe reveals them, and the window also keeps the screen on.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN) // hide status bar

            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    fun disableFullscreen() {
        isFullscreen = false

        runOnUiThread {
            // Only the stable layout flag is left, which shows the bars again, and clearing the
            // keep-screen-on flag lets the screen turn off.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) // show status bar
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
