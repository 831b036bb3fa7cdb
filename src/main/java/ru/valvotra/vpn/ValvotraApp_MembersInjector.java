/*
 * Fills the fields of ValvotraApp from five providers. injectMembers takes the catalog watcher's
 * value at once and stores the HTTP client, VPN repository, endpoint resolver and chat outbox as
 * Lazy wrappers. The providers are held from construction, so each call to injectMembers reads
 * them again. The static inject methods each write one field and can be called without an instance
 * of this class.
 */
package ru.valvotra.vpn;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import ru.valvotra.vpn.chat.ChatOutbox;
import ru.valvotra.vpn.data.repository.VpnRepository;
import ru.valvotra.vpn.domain.dr.DrEndpointResolver;
import ru.valvotra.vpn.domain.perapp.catalog.CatalogLifecycleWatcher;

/**
 * Assigns ValvotraApp fields directly, so those fields must stay non-private and keep these exact
 * types.
 */
public final class ValvotraApp_MembersInjector implements MembersInjector<ValvotraApp> {
  /**
   * The only provider read during injectMembers, so a slow or failing construction here happens
   * while ValvotraApp is being injected.
   */
  private final Provider<CatalogLifecycleWatcher> catalogLifecycleWatcherProvider;

  private final Provider<OkHttpClient> httpClientProvider;

  private final Provider<VpnRepository> vpnRepositoryProvider;

  private final Provider<DrEndpointResolver> drEndpointResolverProvider;

  private final Provider<ChatOutbox> chatOutboxProvider;

  /**
   * The providers are stored, not called, so building the injector creates none of the five
   * objects.
   */
  public ValvotraApp_MembersInjector(Provider<CatalogLifecycleWatcher> catalogLifecycleWatcherProvider,
      Provider<OkHttpClient> httpClientProvider, Provider<VpnRepository> vpnRepositoryProvider,
      Provider<DrEndpointResolver> drEndpointResolverProvider,
      Provider<ChatOutbox> chatOutboxProvider) {
    this.catalogLifecycleWatcherProvider = catalogLifecycleWatcherProvider;
    this.httpClientProvider = httpClientProvider;
    this.vpnRepositoryProvider = vpnRepositoryProvider;
    this.drEndpointResolverProvider = drEndpointResolverProvider;
    this.chatOutboxProvider = chatOutboxProvider;
  }

  /**
   * Static factory equal to the constructor, with the same argument order.
   */
  public static MembersInjector<ValvotraApp> create(
      Provider<CatalogLifecycleWatcher> catalogLifecycleWatcherProvider,
      Provider<OkHttpClient> httpClientProvider, Provider<VpnRepository> vpnRepositoryProvider,
      Provider<DrEndpointResolver> drEndpointResolverProvider,
      Provider<ChatOutbox> chatOutboxProvider) {
    return new ValvotraApp_MembersInjector(catalogLifecycleWatcherProvider, httpClientProvider, vpnRepositoryProvider, drEndpointResolverProvider, chatOutboxProvider);
  }

  @Override
  public void injectMembers(ValvotraApp instance) {
    // Only the watcher is resolved now. The other four are wrapped, so their objects are not built
    // while ValvotraApp is being injected.
    injectCatalogLifecycleWatcher(instance, catalogLifecycleWatcherProvider.get());
    // DoubleCheck.lazy calls the provider at most once per returned Lazy, on the first get(), and
    // returns the cached object after that; for example, three get() calls build one OkHttpClient.
    injectHttpClient(instance, DoubleCheck.lazy(httpClientProvider));
    injectVpnRepository(instance, DoubleCheck.lazy(vpnRepositoryProvider));
    injectDrEndpointResolver(instance, DoubleCheck.lazy(drEndpointResolverProvider));
    injectChatOutbox(instance, DoubleCheck.lazy(chatOutboxProvider));
  }

  /**
   * Writes the field directly, so a second call replaces the earlier watcher.
   */
  public static void injectCatalogLifecycleWatcher(ValvotraApp instance,
      CatalogLifecycleWatcher catalogLifecycleWatcher) {
    instance.catalogLifecycleWatcher = catalogLifecycleWatcher;
  }

  /**
   * The field holds the wrapper, not the client; ValvotraApp has to call get() to reach it, and
   * the first such call is when the client is built.
   */
  public static void injectHttpClient(ValvotraApp instance, Lazy<OkHttpClient> httpClient) {
    instance.httpClient = httpClient;
  }

  public static void injectVpnRepository(ValvotraApp instance, Lazy<VpnRepository> vpnRepository) {
    instance.vpnRepository = vpnRepository;
  }

  public static void injectDrEndpointResolver(ValvotraApp instance,
      Lazy<DrEndpointResolver> drEndpointResolver) {
    instance.drEndpointResolver = drEndpointResolver;
  }

  public static void injectChatOutbox(ValvotraApp instance, Lazy<ChatOutbox> chatOutbox) {
    instance.chatOutbox = chatOutbox;
  }
}
