/*
 * Fills the jsInterface field of a WebActivity. injectMembers resolves the JsInterface provider
 * once per call and hands the value to injectJsInterface, which assigns it without checks, so a
 * null from the provider leaves the field null.
 */
package showcase.android.ui;

import dagger.MembersInjector;

import javax.inject.Provider;

import showcase.android.web.JsInterface;

public final class WebActivity_MembersInjector implements MembersInjector<WebActivity> {
  private final Provider<JsInterface> jsInterfaceProvider;

  public WebActivity_MembersInjector(Provider<JsInterface> jsInterfaceProvider) {
    this.jsInterfaceProvider = jsInterfaceProvider;
  }

  public static MembersInjector<WebActivity> create(Provider<JsInterface> jsInterfaceProvider) {
    return new WebActivity_MembersInjector(jsInterfaceProvider);
  }

  @Override
  public void injectMembers(WebActivity instance) {
    injectJsInterface(instance, jsInterfaceProvider.get());
  }

  public static void injectJsInterface(WebActivity instance, JsInterface jsInterface) {
    instance.jsInterface = jsInterface;
  }
}
