/*
 * Fills the storage and jsInterface fields of a MainActivity from two providers. injectMembers
 * resolves storage first and then jsInterface, once each per call, and assigns them through the
 * static inject methods. Those methods can also be called on their own to set one field with a
 * value already at hand.
 */
package showcase.android.ui;

import dagger.MembersInjector;

import javax.inject.Provider;

import showcase.android.storage.Storage;
import showcase.android.web.JsInterface;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<Storage> storageProvider;

  private final Provider<JsInterface> jsInterfaceProvider;

  public MainActivity_MembersInjector(Provider<Storage> storageProvider,
      Provider<JsInterface> jsInterfaceProvider) {
    this.storageProvider = storageProvider;
    this.jsInterfaceProvider = jsInterfaceProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<Storage> storageProvider,
      Provider<JsInterface> jsInterfaceProvider) {
    return new MainActivity_MembersInjector(storageProvider, jsInterfaceProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectStorage(instance, storageProvider.get());
    // The JsInterface provider is resolved only after storage has been assigned.
    injectJsInterface(instance, jsInterfaceProvider.get());
  }

  public static void injectStorage(MainActivity instance, Storage storage) {
    instance.storage = storage;
  }

  public static void injectJsInterface(MainActivity instance, JsInterface jsInterface) {
    instance.jsInterface = jsInterface;
  }
}
