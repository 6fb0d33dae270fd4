/*
 * Sets the storage field of a HtmlZipActivity from a Storage provider. injectMembers resolves the
 * provider on each call and writes the value through injectStorage, which callers can also use
 * directly with a Storage they already hold.
 */
package showcase.android.ui;

import dagger.MembersInjector;

import javax.inject.Provider;

import showcase.android.storage.Storage;

public final class HtmlZipActivity_MembersInjector implements MembersInjector<HtmlZipActivity> {
  private final Provider<Storage> storageProvider;

  public HtmlZipActivity_MembersInjector(Provider<Storage> storageProvider) {
    this.storageProvider = storageProvider;
  }

  public static MembersInjector<HtmlZipActivity> create(Provider<Storage> storageProvider) {
    return new HtmlZipActivity_MembersInjector(storageProvider);
  }

  @Override
  public void injectMembers(HtmlZipActivity instance) {
    injectStorage(instance, storageProvider.get());
  }

  public static void injectStorage(HtmlZipActivity instance, Storage storage) {
    // Assigns the field directly, so the field must be visible within this package.
    instance.storage = storage;
  }
}
