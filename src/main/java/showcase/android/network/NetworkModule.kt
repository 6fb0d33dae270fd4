/*
 * Dagger module that supplies app-wide singletons: a DownloaderImpl behind the Downloader
 * interface and a default OkHttpClient.
 */
package showcase.android.network

import android.app.Application
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.OkHttpClient
import showcase.android.ShowcaseApp
import showcase.android.storage.Storage

@Module
class NetworkModule {

    @Provides
    @Singleton
    fun provideDownloader(app: Application, storage: Storage): Downloader {
        // The cast throws ClassCastException unless the injected Application is a ShowcaseApp.
        return DownloaderImpl(app as ShowcaseApp, storage)
    }

    @Provides
    @Singleton
    fun provideOkHttpClient() : OkHttpClient {
        return OkHttpClient.Builder().build()
    }
}
