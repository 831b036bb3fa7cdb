/*
 * Supplies AuthTokenManager objects built from a single Android Context. get resolves the Context
 * provider on each call and builds a new manager through newInstance, while create only keeps the
 * provider for those later calls.
 */
package ru.valvotra.vpn.data.auth;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AuthTokenManager_Factory implements Factory<AuthTokenManager> {
  private final Provider<Context> contextProvider;

  public AuthTokenManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AuthTokenManager get() {
    return newInstance(contextProvider.get());
  }

  public static AuthTokenManager_Factory create(Provider<Context> contextProvider) {
    return new AuthTokenManager_Factory(contextProvider);
  }

  public static AuthTokenManager newInstance(Context context) {
    return new AuthTokenManager(context);
  }
}
