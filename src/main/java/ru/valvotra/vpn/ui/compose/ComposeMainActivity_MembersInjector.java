/*
 * Fills ComposeMainActivity's apiRepository and imageLoader fields from two providers.
 * injectMembers takes one value from each provider and assigns it through the static setters,
 * which can also be called on their own.
 */
package ru.valvotra.vpn.ui.compose;

import coil.ImageLoader;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.valvotra.vpn.data.repository.ApiRepository;

public final class ComposeMainActivity_MembersInjector implements MembersInjector<ComposeMainActivity> {
  private final Provider<ApiRepository> apiRepositoryProvider;

  private final Provider<ImageLoader> imageLoaderProvider;

  public ComposeMainActivity_MembersInjector(Provider<ApiRepository> apiRepositoryProvider,
      Provider<ImageLoader> imageLoaderProvider) {
    this.apiRepositoryProvider = apiRepositoryProvider;
    this.imageLoaderProvider = imageLoaderProvider;
  }

  public static MembersInjector<ComposeMainActivity> create(
      Provider<ApiRepository> apiRepositoryProvider, Provider<ImageLoader> imageLoaderProvider) {
    return new ComposeMainActivity_MembersInjector(apiRepositoryProvider, imageLoaderProvider);
  }

  @Override
  public void injectMembers(ComposeMainActivity instance) {
    // Both fields stay unset until this runs, and the repository is assigned before the image
    // loader.
    injectApiRepository(instance, apiRepositoryProvider.get());
    injectImageLoader(instance, imageLoaderProvider.get());
  }

  public static void injectApiRepository(ComposeMainActivity instance,
      ApiRepository apiRepository) {
    // These are direct field writes, so the activity's fields must be visible from this package
    // rather than private.
    instance.apiRepository = apiRepository;
  }

  public static void injectImageLoader(ComposeMainActivity instance, ImageLoader imageLoader) {
    instance.imageLoader = imageLoader;
  }
}
