/*
 * Declares the app-wide singleton graph assembled from the storage, network, web and API modules.
 * The graph is made through Builder, which must be given the Application. It then sets injected
 * fields on the five activity types listed.
 */
package showcase.android

import android.app.Application
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton
import showcase.android.api.ApiModule
import showcase.android.network.NetworkModule
import showcase.android.storage.StorageModule
import showcase.android.ui.ExternalAuthActivity
import showcase.android.ui.HtmlZipActivity
import showcase.android.ui.MainActivity
import showcase.android.ui.PdfActivity
import showcase.android.ui.WebActivity
import showcase.android.web.WebModule

@Singleton
@Component(modules = [StorageModule::class, NetworkModule::class, WebModule::class, ApiModule::class])
interface ApplicationComponent {

    @Component.Builder
    interface Builder {
        /**
         * The instance bound here is what every module receives when it asks for an Application.
         */
        @BindsInstance
        fun application(app: Application): Builder

        fun build(): ApplicationComponent
    }

    fun inject(activity: MainActivity)

    fun inject(activity: WebActivity)

    fun inject(activity: HtmlZipActivity)

    fun inject(activity: PdfActivity)

    fun inject(activity: ExternalAuthActivity)
}
