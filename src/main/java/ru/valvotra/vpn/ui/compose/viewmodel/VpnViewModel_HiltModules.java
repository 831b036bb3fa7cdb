/*
 * Registers VpnViewModel with Hilt's view-model maps using two Dagger modules. BindsModule maps
 * VpnViewModel's class key to the view model, and KeyModule adds that key with a true marker to
 * the key set.
 */
package ru.valvotra.vpn.ui.compose.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class VpnViewModel_HiltModules {
  private VpnViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(VpnViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(VpnViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(VpnViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The marker value is constant; Hilt relies on the key being present, not on the boolean.
      return true;
    }
  }
}
