/*
 * Supplies a JsInterface by resolving four providers, for the Application, Storage, Downloader and
 * Api, and passing their values to the module's provideJsInterface method. get forwards to
 * provideInstance, which resolves all four in that order on each call. proxyProvideJsInterface
 * then rejects a null result by throwing with the message shown. create only stores the providers,
 * so nothing is resolved until get is called.
 */
package showcase.android.web;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import showcase.android.api.Api;
import showcase.android.network.Downloader;
import showcase.android.storage.Storage;

public final class WebModule_ProvideJsInterfaceFactory implements Factory<JsInterface> {
  private final WebModule module;

  private final Provider<Application> appProvider;

  private final Provider<Storage> storageProvider;

  private final Provider<Downloader> downloaderProvider;

  private final Provider<Api> apiProvider;

  public WebModule_ProvideJsInterfaceFactory(WebModule module, Provider<Application> appProvider,
      Provider<Storage> storageProvider, Provider<Downloader> downloaderProvider,
      Provider<Api> apiProvider) {
    this.module = module;
    this.appProvider = appProvider;
    this.storageProvider = storageProvider;
    this.downloaderProvider = downloaderProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public JsInterface get() {
    return provideInstance(module, appProvider, storageProvider, downloaderProvider, apiProvider);
  }

  public static JsInterface provideInstance(WebModule module, Provider<Application> appProvider,
      Provider<Storage> storageProvider, Provider<Downloader> downloaderProvider,
      Provider<Api> apiProvider) {
    // The argument order must match provideJsInterface's parameters: application, storage,
    // downloader, api.
    return proxyProvideJsInterface(module, appProvider.get(), storageProvider.get(), downloaderProvider.get(), apiProvider.get());
  }

  public static WebModule_ProvideJsInterfaceFactory create(WebModule module,
      Provider<Application> appProvider, Provider<Storage> storageProvider,
      Provider<Downloader> downloaderProvider, Provider<Api> apiProvider) {
    return new WebModule_ProvideJsInterfaceFactory(module, appProvider, storageProvider, downloaderProvider, apiProvider);
  }

  public static JsInterface proxyProvideJsInterface(WebModule instance, Application app,
      Storage storage, Downloader downloader, Api api) {
    return Preconditions.checkNotNull(instance.provideJsInterface(app, storage, downloader, api), "Cannot return null from a non-@Nullable @Provides method");
  }
}
