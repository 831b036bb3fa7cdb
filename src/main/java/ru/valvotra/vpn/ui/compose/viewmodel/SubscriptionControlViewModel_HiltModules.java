/*
 * Registers SubscriptionControlViewModel with Hilt's view-model maps through two Dagger modules.
 * BindsModule puts the view model under its class key, and KeyModule adds the same class key, with
 * a true marker, to the key set.
 */
package ru.valvotra.vpn.ui.compose.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SubscriptionControlViewModel_HiltModules {
  private SubscriptionControlViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SubscriptionControlViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SubscriptionControlViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SubscriptionControlViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is only a marker; the entry in the key set is what matters.
      return true;
    }
  }
}
