/*
 * Registers NewsViewModel with Hilt's view model maps. BindsModule adds it under its class key to
 * the ViewModel map, and KeyModule puts the same class key into the key set.
 */
package ru.valvotra.vpn.ui.compose.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NewsViewModel_HiltModules {
  private NewsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NewsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(NewsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NewsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The returned value is the constant true; the map entry's key is what registers the class.
      return true;
    }
  }
}
