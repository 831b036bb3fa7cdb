/*
 * Creates a ShownEffects from an Android Context through
 * SupportFxModule.INSTANCE.provideShownEffects. The Context comes from the provider given to the
 * constructor or to create.
 */
package ru.valvotra.vpn.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.valvotra.vpn.ui.compose.components.support.fx.ShownEffects;

public final class SupportFxModule_ProvideShownEffectsFactory implements Factory<ShownEffects> {
  private final Provider<Context> contextProvider;

  public SupportFxModule_ProvideShownEffectsFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ShownEffects get() {
    // A Context is pulled from the provider on each get and passed straight through.
    return provideShownEffects(contextProvider.get());
  }

  public static SupportFxModule_ProvideShownEffectsFactory create(
      Provider<Context> contextProvider) {
    return new SupportFxModule_ProvideShownEffectsFactory(contextProvider);
  }

  public static ShownEffects provideShownEffects(Context context) {
    // A null ShownEffects from the module throws here.
    return Preconditions.checkNotNullFromProvides(SupportFxModule.INSTANCE.provideShownEffects(context));
  }
}
