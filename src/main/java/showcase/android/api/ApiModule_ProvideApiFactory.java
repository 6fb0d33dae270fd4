/*
 * Each get() fetches the Application and the OkHttpClient from their providers and calls the
 * module method, so every call builds a new Api. Sharing one Api comes from the DoubleCheck
 * wrapper the component puts around this factory.
 */
package showcase.android.api;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * Supplies the Api through ApiModule.provideApi with the Application and the OkHttpClient.
 */
public final class ApiModule_ProvideApiFactory implements Factory<Api> {
  private final ApiModule module;

  private final Provider<Application> appProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public ApiModule_ProvideApiFactory(ApiModule module, Provider<Application> appProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    this.module = module;
    this.appProvider = appProvider;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public Api get() {
    return provideInstance(module, appProvider, okHttpClientProvider);
  }

  public static Api provideInstance(ApiModule module, Provider<Application> appProvider,
      Provider<OkHttpClient> okHttpClientProvider) {
    // Both inputs are resolved only at this point, when an Api is actually requested.
    return proxyProvideApi(module, appProvider.get(), okHttpClientProvider.get());
  }

  public static ApiModule_ProvideApiFactory create(ApiModule module,
      Provider<Application> appProvider, Provider<OkHttpClient> okHttpClientProvider) {
    return new ApiModule_ProvideApiFactory(module, appProvider, okHttpClientProvider);
  }

  public static Api proxyProvideApi(ApiModule instance, Application app,
      OkHttpClient okHttpClient) {
    // A null from provideApi becomes a NullPointerException carrying this message, so no null Api
    // reaches an activity.
    return Preconditions.checkNotNull(instance.provideApi(app, okHttpClient), "Cannot return null from a non-@Nullable @Provides method");
  }
}
