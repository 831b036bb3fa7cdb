package ru.valvotra.vpn;

/**
 * Runs field injection on {@link ValvotraApp}.
 */
public interface ValvotraApp_GeneratedInjector {
  /**
   * SingletonC implements this interface, so the application-wide component is the one that
   * injects ValvotraApp.
   */
  void injectValvotraApp(ValvotraApp valvotraApp);
}
