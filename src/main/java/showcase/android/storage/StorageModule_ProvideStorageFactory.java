/*
 * Supplies a Storage by resolving the Application provider and passing the result to the module's
 * provideStorage method. get, provideInstance and proxyProvideStorage form one chain, and the
 * provider is resolved on each get call rather than once at construction.
 */
package showcase.android.storage;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class StorageModule_ProvideStorageFactory implements Factory<Storage> {
  private final StorageModule module;

  private final Provider<Application> appProvider;

  public StorageModule_ProvideStorageFactory(StorageModule module,
      Provider<Application> appProvider) {
    this.module = module;
    this.appProvider = appProvider;
  }

  @Override
  public Storage get() {
    return provideInstance(module, appProvider);
  }

  public static Storage provideInstance(StorageModule module, Provider<Application> appProvider) {
    return proxyProvideStorage(module, appProvider.get());
  }

  public static StorageModule_ProvideStorageFactory create(StorageModule module,
      Provider<Application> appProvider) {
    return new StorageModule_ProvideStorageFactory(module, appProvider);
  }

  public static Storage proxyProvideStorage(StorageModule instance, Application app) {
    // A null from provideStorage fails here with the message shown instead of reaching callers.
    return Preconditions.checkNotNull(instance.provideStorage(app), "Cannot return null from a non-@Nullable @Provides method");
  }
}
