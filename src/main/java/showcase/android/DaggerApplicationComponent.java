/*
 * Implements the component. build() creates each module and passes them with the Application to
 * initialize, which wires one provider per binding. Providers are assigned in dependency order,
 * because each factory keeps the providers it is handed: Downloader needs Storage, Api needs
 * OkHttpClient, and JsInterface needs Storage, Downloader and Api. The inject methods take the
 * singletons from these providers and set them on activity fields. PdfActivity and
 * ExternalAuthActivity receive nothing.
 */
package showcase.android;

import android.app.Application;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import showcase.android.api.Api;
import showcase.android.api.ApiModule;
import showcase.android.api.ApiModule_ProvideApiFactory;
import showcase.android.network.Downloader;
import showcase.android.network.NetworkModule;
import showcase.android.network.NetworkModule_ProvideDownloaderFactory;
import showcase.android.network.NetworkModule_ProvideOkHttpClientFactory;
import showcase.android.storage.Storage;
import showcase.android.storage.StorageModule;
import showcase.android.storage.StorageModule_ProvideStorageFactory;
import showcase.android.ui.ExternalAuthActivity;
import showcase.android.ui.HtmlZipActivity;
import showcase.android.ui.HtmlZipActivity_MembersInjector;
import showcase.android.ui.MainActivity;
import showcase.android.ui.MainActivity_MembersInjector;
import showcase.android.ui.PdfActivity;
import showcase.android.ui.WebActivity;
import showcase.android.ui.WebActivity_MembersInjector;
import showcase.android.web.JsInterface;
import showcase.android.web.WebModule;
import showcase.android.web.WebModule_ProvideJsInterfaceFactory;

/**
 * Builds the @Singleton graph once: each provider is wrapped in DoubleCheck, so the whole app shares
 * one Storage, Downloader, OkHttpClient, Api and JsInterface.
 */
public final class DaggerApplicationComponent implements ApplicationComponent {
  private Provider<Application> applicationProvider;

  private Provider<Storage> provideStorageProvider;

  private Provider<Downloader> provideDownloaderProvider;

  private Provider<OkHttpClient> provideOkHttpClientProvider;

  private Provider<Api> provideApiProvider;

  private Provider<JsInterface> provideJsInterfaceProvider;

  private DaggerApplicationComponent(StorageModule storageModuleParam,
      NetworkModule networkModuleParam, WebModule webModuleParam, ApiModule apiModuleParam,
      Application applicationParam) {
    initialize(storageModuleParam, networkModuleParam, webModuleParam, apiModuleParam, applicationParam);
  }

  public static ApplicationComponent.Builder builder() {
    return new Builder();
  }

  private void initialize(final StorageModule storageModuleParam,
      final NetworkModule networkModuleParam, final WebModule webModuleParam,
      final ApiModule apiModuleParam, final Application applicationParam) {
    // InstanceFactory hands back the same Application on every get(), so it needs no DoubleCheck
    // wrapper.
    this.applicationProvider = InstanceFactory.create(applicationParam);
    // This must be assigned before the Downloader and JsInterface providers, which are given this
    // field. Reading a field before it is assigned would pass them null.
    this.provideStorageProvider = DoubleCheck.provider(StorageModule_ProvideStorageFactory.create(storageModuleParam, applicationProvider));
    this.provideDownloaderProvider = DoubleCheck.provider(NetworkModule_ProvideDownloaderFactory.create(networkModuleParam, applicationProvider, provideStorageProvider));
    this.provideOkHttpClientProvider = DoubleCheck.provider(NetworkModule_ProvideOkHttpClientFactory.create(networkModuleParam));
    this.provideApiProvider = DoubleCheck.provider(ApiModule_ProvideApiFactory.create(apiModuleParam, applicationProvider, provideOkHttpClientProvider));
    // This comes last because it takes four of the providers above. None of the objects is
    // constructed until an injection first calls get().
    this.provideJsInterfaceProvider = DoubleCheck.provider(WebModule_ProvideJsInterfaceFactory.create(webModuleParam, applicationProvider, provideStorageProvider, provideDownloaderProvider, provideApiProvider));
  }

  @Override
  public void inject(MainActivity activity) {
    injectMainActivity(activity);
  }

  @Override
  public void inject(WebActivity activity) {
    injectWebActivity(activity);
  }

  @Override
  public void inject(HtmlZipActivity activity) {
    injectHtmlZipActivity(activity);
  }

  /**
   * No fields are set for PdfActivity, and the same holds for ExternalAuthActivity below.
   */
  @Override
  public void inject(PdfActivity activity) {
  }

  @Override
  public void inject(ExternalAuthActivity activity) {
  }

  private MainActivity injectMainActivity(MainActivity instance) {
    // Every activity gets these same Storage and JsInterface instances, so values stored on
    // jsInterface by one activity are seen through the others.
    MainActivity_MembersInjector.injectStorage(instance, provideStorageProvider.get());
    MainActivity_MembersInjector.injectJsInterface(instance, provideJsInterfaceProvider.get());
    return instance;
  }

  private WebActivity injectWebActivity(WebActivity instance) {
    WebActivity_MembersInjector.injectJsInterface(instance, provideJsInterfaceProvider.get());
    return instance;
  }

  private HtmlZipActivity injectHtmlZipActivity(HtmlZipActivity instance) {
    HtmlZipActivity_MembersInjector.injectStorage(instance, provideStorageProvider.get());
    return instance;
  }

  private static final class Builder implements ApplicationComponent.Builder {
    private Application application;

    @Override
    public Builder application(Application app) {
      // A null Application is rejected here, as soon as it is passed, rather than later at
      // build().
      this.application = Preconditions.checkNotNull(app);
      return this;
    }

    @Override
    public ApplicationComponent build() {
      // build() fails with an error naming Application when application() was never called.
      Preconditions.checkBuilderRequirement(application, Application.class);
      // Every module is created here with its no-argument constructor; the caller supplies none of
      // them.
      return new DaggerApplicationComponent(new StorageModule(), new NetworkModule(), new WebModule(), new ApiModule(), application);
    }
  }
}
