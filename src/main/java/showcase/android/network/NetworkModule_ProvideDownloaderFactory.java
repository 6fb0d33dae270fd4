/*
 * Supplies a Downloader by pulling an Application and a Storage from their providers and handing
 * both to the module's provideDownloader method. get forwards to provideInstance, which resolves
 * both providers on every call, so each get asks the module afresh rather than reusing an earlier
 * result. proxyProvideDownloader then rejects a null result by throwing with the message shown.
 */
package showcase.android.network;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import showcase.android.storage.Storage;

public final class NetworkModule_ProvideDownloaderFactory implements Factory<Downloader> {
  private final NetworkModule module;

  private final Provider<Application> appProvider;

  private final Provider<Storage> storageProvider;

  public NetworkModule_ProvideDownloaderFactory(NetworkModule module,
      Provider<Application> appProvider, Provider<Storage> storageProvider) {
    this.module = module;
    this.appProvider = appProvider;
    this.storageProvider = storageProvider;
  }

  @Override
  public Downloader get() {
    return provideInstance(module, appProvider, storageProvider);
  }

  public static Downloader provideInstance(NetworkModule module, Provider<Application> appProvider,
      Provider<Storage> storageProvider) {
    return proxyProvideDownloader(module, appProvider.get(), storageProvider.get());
  }

  /**
   * Only stores the module and providers; nothing is resolved until get is called.
   */
  public static NetworkModule_ProvideDownloaderFactory create(NetworkModule module,
      Provider<Application> appProvider, Provider<Storage> storageProvider) {
    return new NetworkModule_ProvideDownloaderFactory(module, appProvider, storageProvider);
  }

  public static Downloader proxyProvideDownloader(NetworkModule instance, Application app,
      Storage storage) {
    return Preconditions.checkNotNull(instance.provideDownloader(app, storage), "Cannot return null from a non-@Nullable @Provides method");
  }
}
