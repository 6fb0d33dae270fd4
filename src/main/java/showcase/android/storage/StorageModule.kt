/*
 * Dagger module that provides one StorageImpl as Storage, casting the injected Application to
 * ShowcaseApp.
 */
package showcase.android.storage

import android.app.Application
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import showcase.android.ShowcaseApp

@Module
class StorageModule {
    @Provides
    @Singleton
    fun provideStorage(app: Application): Storage {
        return StorageImpl(app as ShowcaseApp)
    }
}
