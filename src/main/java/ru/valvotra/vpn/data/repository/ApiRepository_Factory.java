/*
 * Each get call resolves four providers in field order, ValvotraApi, MoneyApi, PressKeys and then
 * the DrEndpointResolver, and passes them straight to the ApiRepository constructor. No value is
 * cached, so each call returns a new repository.
 */
package ru.valvotra.vpn.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.valvotra.vpn.data.api.ValvotraApi;
import ru.valvotra.vpn.data.api.MoneyApi;
import ru.valvotra.vpn.domain.dr.DrEndpointResolver;
import ru.valvotra.vpn.pay.PressKeys;

/**
 * Builds ApiRepository from ValvotraApi, MoneyApi, PressKeys and the endpoint resolver.
 */
public final class ApiRepository_Factory implements Factory<ApiRepository> {
  private final Provider<ValvotraApi> apiProvider;

  private final Provider<MoneyApi> moneyApiProvider;

  private final Provider<PressKeys> pressKeysProvider;

  private final Provider<DrEndpointResolver> resolverProvider;

  public ApiRepository_Factory(Provider<ValvotraApi> apiProvider,
      Provider<MoneyApi> moneyApiProvider, Provider<PressKeys> pressKeysProvider,
      Provider<DrEndpointResolver> resolverProvider) {
    this.apiProvider = apiProvider;
    this.moneyApiProvider = moneyApiProvider;
    this.pressKeysProvider = pressKeysProvider;
    this.resolverProvider = resolverProvider;
  }

  @Override
  public ApiRepository get() {
    // The arguments must follow newInstance's signature; all four have distinct types, so a mix-up
    // fails to compile rather than wiring the wrong object.
    return newInstance(apiProvider.get(), moneyApiProvider.get(), pressKeysProvider.get(), resolverProvider.get());
  }

  public static ApiRepository_Factory create(Provider<ValvotraApi> apiProvider,
      Provider<MoneyApi> moneyApiProvider, Provider<PressKeys> pressKeysProvider,
      Provider<DrEndpointResolver> resolverProvider) {
    return new ApiRepository_Factory(apiProvider, moneyApiProvider, pressKeysProvider, resolverProvider);
  }

  /**
   * Lets code that already holds all four objects build a repository without providers, with the
   * same result as get.
   */
  public static ApiRepository newInstance(ValvotraApi api, MoneyApi moneyApi, PressKeys pressKeys,
      DrEndpointResolver resolver) {
    return new ApiRepository(api, moneyApi, pressKeys, resolver);
  }
}
