/*
 * Provides the ChatOutbox through ChatModule.INSTANCE.provideChatOutbox from six inputs: a
 * Context, the ApiRepository, two OkHttpClients, the endpoint resolver and the DrModeHeaderState.
 * All six are resolved eagerly on each get, in constructor order, so asking for an outbox also
 * builds an ApiRepository and whatever that repository needs. The two clients are told apart only
 * by their position.
 */
package ru.valvotra.vpn.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import ru.valvotra.vpn.chat.ChatOutbox;
import ru.valvotra.vpn.data.repository.ApiRepository;
import ru.valvotra.vpn.domain.dr.DrEndpointResolver;
import ru.valvotra.vpn.domain.dr.DrModeHeaderState;

public final class ChatModule_ProvideChatOutboxFactory implements Factory<ChatOutbox> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiRepository> apiProvider;

  /**
   * okHttpClientProvider and chunkClientProvider have the same type, so swapping them in the
   * constructor or in get compiles and silently hands each client the other's role.
   */
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<OkHttpClient> chunkClientProvider;

  private final Provider<DrEndpointResolver> resolverProvider;

  private final Provider<DrModeHeaderState> drModeProvider;

  public ChatModule_ProvideChatOutboxFactory(Provider<Context> contextProvider,
      Provider<ApiRepository> apiProvider, Provider<OkHttpClient> okHttpClientProvider,
      Provider<OkHttpClient> chunkClientProvider, Provider<DrEndpointResolver> resolverProvider,
      Provider<DrModeHeaderState> drModeProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.chunkClientProvider = chunkClientProvider;
    this.resolverProvider = resolverProvider;
    this.drModeProvider = drModeProvider;
  }

  @Override
  public ChatOutbox get() {
    // Arguments reach the module in field order; keep okHttpClient before chunkClient when editing
    // this line or provideChatOutbox.
    return provideChatOutbox(contextProvider.get(), apiProvider.get(), okHttpClientProvider.get(), chunkClientProvider.get(), resolverProvider.get(), drModeProvider.get());
  }

  public static ChatModule_ProvideChatOutboxFactory create(Provider<Context> contextProvider,
      Provider<ApiRepository> apiProvider, Provider<OkHttpClient> okHttpClientProvider,
      Provider<OkHttpClient> chunkClientProvider, Provider<DrEndpointResolver> resolverProvider,
      Provider<DrModeHeaderState> drModeProvider) {
    return new ChatModule_ProvideChatOutboxFactory(contextProvider, apiProvider, okHttpClientProvider, chunkClientProvider, resolverProvider, drModeProvider);
  }

  public static ChatOutbox provideChatOutbox(Context context, ApiRepository api,
      OkHttpClient okHttpClient, OkHttpClient chunkClient, DrEndpointResolver resolver,
      DrModeHeaderState drModeHeaderState) {
    // A null outbox from the module throws a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(ChatModule.INSTANCE.provideChatOutbox(context, api, okHttpClient, chunkClient, resolver, drModeHeaderState));
  }
}
