/*
 * Binds Api as one app-wide ApiImpl, built from the shared OkHttpClient and an Application that
 * must be a ShowcaseApp.
 */
package showcase.android.api

import android.app.Application
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.OkHttpClient
import showcase.android.ShowcaseApp

@Module
class ApiModule {

    @Provides
    @Singleton
    fun provideApi(app: Application, okHttpClient: OkHttpClient): Api {
        return ApiImpl(app as ShowcaseApp, okHttpClient)
    }
}
