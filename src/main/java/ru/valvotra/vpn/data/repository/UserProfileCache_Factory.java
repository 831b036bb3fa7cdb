/*
 * Builds UserProfileCache from a kotlinx.serialization Json instance and a ProfilePrivateStore.
 * get resolves both providers on every call and forwards them to newInstance, so each result is a
 * new cache object. The Json configuration it receives is whatever the bound Json provider
 * returns.
 */
package ru.valvotra.vpn.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

public final class UserProfileCache_Factory implements Factory<UserProfileCache> {
  private final Provider<Json> jsonProvider;

  private final Provider<ProfilePrivateStore> privateStoreProvider;

  public UserProfileCache_Factory(Provider<Json> jsonProvider,
      Provider<ProfilePrivateStore> privateStoreProvider) {
    this.jsonProvider = jsonProvider;
    this.privateStoreProvider = privateStoreProvider;
  }

  @Override
  public UserProfileCache get() {
    return newInstance(jsonProvider.get(), privateStoreProvider.get());
  }

  public static UserProfileCache_Factory create(Provider<Json> jsonProvider,
      Provider<ProfilePrivateStore> privateStoreProvider) {
    return new UserProfileCache_Factory(jsonProvider, privateStoreProvider);
  }

  public static UserProfileCache newInstance(Json json, ProfilePrivateStore privateStore) {
    return new UserProfileCache(json, privateStore);
  }
}
