/*
 * Builds a SupportViewModel for Dagger from four providers: an ApiRepository, a DrModeHeaderState,
 * a ChatKit and a ShownEffects. The constructor only stores the providers, and they are read only
 * inside get(), so building the factory resolves nothing. get() hands the values to the static
 * newInstance, which is the one place that calls the SupportViewModel constructor.
 */
package ru.valvotra.vpn.ui.compose.viewmodel;

import dagger.internal.Factory;

import javax.inject.Provider;

import ru.valvotra.vpn.chat.ChatKit;
import ru.valvotra.vpn.data.repository.ApiRepository;
import ru.valvotra.vpn.domain.dr.DrModeHeaderState;
import ru.valvotra.vpn.ui.compose.components.support.fx.ShownEffects;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SupportViewModel_Factory implements Factory<SupportViewModel> {
  private final Provider<ApiRepository> apiRepositoryProvider;

  private final Provider<DrModeHeaderState> drModeHeaderStateProvider;

  private final Provider<ChatKit> chatProvider;

  private final Provider<ShownEffects> shownEffectsProvider;

  public SupportViewModel_Factory(Provider<ApiRepository> apiRepositoryProvider,
      Provider<DrModeHeaderState> drModeHeaderStateProvider, Provider<ChatKit> chatProvider,
      Provider<ShownEffects> shownEffectsProvider) {
    this.apiRepositoryProvider = apiRepositoryProvider;
    this.drModeHeaderStateProvider = drModeHeaderStateProvider;
    this.chatProvider = chatProvider;
    this.shownEffectsProvider = shownEffectsProvider;
  }

  @Override
  public SupportViewModel get() {
    // Resolves all four providers on every call and returns a fresh view model each time. Whether
    // the dependencies are shared is left to their own bindings.
    return newInstance(apiRepositoryProvider.get(), drModeHeaderStateProvider.get(), chatProvider.get(), shownEffectsProvider.get());
  }

  public static SupportViewModel_Factory create(
      Provider<ApiRepository> apiRepositoryProvider,
      Provider<DrModeHeaderState> drModeHeaderStateProvider, Provider<ChatKit> chatProvider,
      Provider<ShownEffects> shownEffectsProvider) {
    return new SupportViewModel_Factory(apiRepositoryProvider, drModeHeaderStateProvider, chatProvider, shownEffectsProvider);
  }

  // Parameter order mirrors the SupportViewModel constructor, and get() depends on that order.
  public static SupportViewModel newInstance(ApiRepository apiRepository,
      DrModeHeaderState drModeHeaderState, ChatKit chat, ShownEffects shownEffects) {
    return new SupportViewModel(apiRepository, drModeHeaderState, chat, shownEffects);
  }
}
