/*
 * Gives Dagger one shared JsInterface, built from the injected Storage, Downloader and Api.
 */
package showcase.android.web

import android.app.Application

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import showcase.android.ShowcaseApp
import showcase.android.api.Api
import showcase.android.network.Downloader
import showcase.android.storage.Storage

@Module
class WebModule {

    /**
     * The cast needs the bound Application to be a ShowcaseApp; otherwise injection fails with
     * ClassCastException.
     */
    @Provides
    @Singleton
    fun provideJsInterface(app: Application,
                           storage: Storage,
                           downloader: Downloader,
                           api: Api) =
            JsInterface(app as ShowcaseApp,
                        storage,
                        downloader,
                        api)
}
