/*
 * Provides the ChatKit through ChatModule.INSTANCE.provideChatKit, giving it a Context, a
 * ChatOutbox and a DrEndpointResolver. Resolving the outbox provider inside get means each ChatKit
 * request also resolves the outbox and its own inputs before the module method runs.
 */
package ru.valvotra.vpn.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.valvotra.vpn.chat.ChatKit;
import ru.valvotra.vpn.chat.ChatOutbox;
import ru.valvotra.vpn.domain.dr.DrEndpointResolver;

public final class ChatModule_ProvideChatKitFactory implements Factory<ChatKit> {
  private final Provider<Context> contextProvider;

  private final Provider<ChatOutbox> outboxProvider;

  private final Provider<DrEndpointResolver> resolverProvider;

  public ChatModule_ProvideChatKitFactory(Provider<Context> contextProvider,
      Provider<ChatOutbox> outboxProvider, Provider<DrEndpointResolver> resolverProvider) {
    this.contextProvider = contextProvider;
    this.outboxProvider = outboxProvider;
    this.resolverProvider = resolverProvider;
  }

  @Override
  public ChatKit get() {
    // All three providers are read on every call, so no dependency is held between ChatKit
    // requests.
    return provideChatKit(contextProvider.get(), outboxProvider.get(), resolverProvider.get());
  }

  public static ChatModule_ProvideChatKitFactory create(Provider<Context> contextProvider,
      Provider<ChatOutbox> outboxProvider, Provider<DrEndpointResolver> resolverProvider) {
    return new ChatModule_ProvideChatKitFactory(contextProvider, outboxProvider, resolverProvider);
  }

  public static ChatKit provideChatKit(Context context, ChatOutbox outbox,
      DrEndpointResolver resolver) {
    // checkNotNullFromProvides turns a null ChatKit from the module into a NullPointerException at
    // injection time.
    return Preconditions.checkNotNullFromProvides(ChatModule.INSTANCE.provideChatKit(context, outbox, resolver));
  }
}
