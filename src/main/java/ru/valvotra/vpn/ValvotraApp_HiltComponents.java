/*
 * Declares the app's Hilt component tree. SingletonC is the root, with ActivityRetainedC and
 * ServiceC under it; ActivityC and ViewModelC sit under ActivityRetainedC, FragmentC and ViewC
 * under ActivityC, and ViewWithFragmentC under FragmentC. Each child is attached by a builder
 * module, listed in its parent's modules, that names the child as a subcomponent and binds the
 * child's Builder to the matching Hilt builder interface. The entry-point interfaces that a
 * component implements are how Hilt's component managers and the app's own classes reach those
 * builders and bindings. The app modules from the di package are installed only in SingletonC.
 */
package ru.valvotra.vpn;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

import ru.valvotra.vpn.chat.ChatEntryPoint;
import ru.valvotra.vpn.di.CatalogModule;
import ru.valvotra.vpn.di.ChatModule;
import ru.valvotra.vpn.di.NetworkModule;
import ru.valvotra.vpn.di.OfflineModule;
import ru.valvotra.vpn.di.PaymentsModule;
import ru.valvotra.vpn.di.ProfileCacheModule;
import ru.valvotra.vpn.di.SupportFxModule;
import ru.valvotra.vpn.ui.compose.ComposeMainActivity_GeneratedInjector;
import ru.valvotra.vpn.ui.compose.components.support.VideoPlayerEntryPoint;
import ru.valvotra.vpn.ui.compose.viewmodel.NewsViewModel_HiltModules;
import ru.valvotra.vpn.ui.compose.viewmodel.PlansViewModel_HiltModules;
import ru.valvotra.vpn.ui.compose.viewmodel.SlotTopUpViewModel_HiltModules;
import ru.valvotra.vpn.ui.compose.viewmodel.SubscriptionControlViewModel_HiltModules;
import ru.valvotra.vpn.ui.compose.viewmodel.SupportViewModel_HiltModules;
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel_HiltModules;

/**
 * A class containing Hilt components and Dagger modules that need to be installed in the
 * application.
 */
public final class ValvotraApp_HiltComponents {
  /**
   * Private so the holder cannot be created; it only groups the nested types.
   */
  private ValvotraApp_HiltComponents() {
  }

  /**
   * Listed in SingletonC, which makes the retained component a direct child of the root.
   */
  @dagger.Module(subcomponents = ActivityRetainedC.class)
  interface ActivityRetainedCBuilderModule {
    /**
     * Binds reuses the generated builder as the Hilt interface without a provider method, so the
     * builder entry point that SingletonC implements hands out builders of ActivityRetainedC.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Listed in SingletonC, so ServiceC is a child of the root with no activity in between, and
   * service objects see only singleton bindings plus their own.
   */
  @dagger.Module(subcomponents = ServiceC.class)
  interface ServiceCBuilderModule {
    /**
     * SingletonC implements ServiceComponentManager.ServiceComponentBuilderEntryPoint, which
     * exposes the builder bound here.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Adds a {@link ViewWithFragmentComponentBuilder} binding to the {@link FragmentComponent}.
   */
  @dagger.Module(subcomponents = ViewWithFragmentC.class)
  interface ViewWithFragmentCBuilderModule {
    /**
     * FragmentC implements ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, which
     * returns this builder, so dropping this module from FragmentC would leave that entry point
     * with no binding.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Adds a {@link FragmentComponentBuilder} binding to the {@link ActivityComponent}.
   */
  @dagger.Module(subcomponents = FragmentC.class)
  interface FragmentCBuilderModule {
    /**
     * Returned through FragmentComponentManager.FragmentComponentBuilderEntryPoint, which
     * ActivityC implements, so each FragmentC sees the bindings of the ActivityC that built it.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Adds a {@link ViewComponentBuilder} binding to the {@link ActivityComponent}.
   */
  @dagger.Module(subcomponents = ViewC.class)
  interface ViewCBuilderModule {
    /**
     * Returned through ViewComponentManager.ViewComponentBuilderEntryPoint on ActivityC. ViewC
     * hangs off ActivityC, not FragmentC, so views built this way see activity bindings but no
     * fragment bindings.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Adds a {@link ViewModelComponentBuilder} binding to the {@link ActivityRetainedComponent}.
   */
  @dagger.Module(subcomponents = ViewModelC.class)
  interface ViewModelCBuilderModule {
    /**
     * Installed in ActivityRetainedC, so view-model bindings see retained-scope and singleton
     * bindings but nothing from ActivityC.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Adds a {@link ActivityComponentBuilder} binding to the {@link ActivityRetainedComponent}.
   */
  @dagger.Module(subcomponents = ActivityC.class)
  interface ActivityCBuilderModule {
    /**
     * ActivityRetainedC exposes this builder through
     * ActivityComponentManager.ActivityComponentBuilderEntryPoint, so every ActivityC is created
     * from a retained component and sees its ActivityRetainedScoped objects.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Child of FragmentC with no modules of its own. It shares ViewScoped with ViewC, but they are
   * separate components, so a ViewScoped object is not shared between them.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * Extending the Hilt builder interface is what lets the Binds method in
     * ViewWithFragmentCBuilderModule accept this type.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Implementing DefaultViewModelFactories.FragmentEntryPoint means a fragment's default
   * view-model factory is taken from this component; its only module attaches ViewWithFragmentC.
   */
  @Subcomponent(modules = ViewWithFragmentCBuilderModule.class)
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Attached to ActivityC through ViewCBuilderModule; like ViewWithFragmentC it declares no
   * modules.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Each view model's BindsModule is here, while its KeyModule is in ActivityRetainedC; all six
   * view models appear in both lists, so keep the two lists paired when adding or removing one.
   */
  @Subcomponent(
      modules = {
        HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
        NewsViewModel_HiltModules.BindsModule.class,
        PlansViewModel_HiltModules.BindsModule.class,
        SlotTopUpViewModel_HiltModules.BindsModule.class,
        SubscriptionControlViewModel_HiltModules.BindsModule.class,
        SupportViewModel_HiltModules.BindsModule.class,
        VpnViewModel_HiltModules.BindsModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * The first two modules attach FragmentC and ViewC, the other two supply activity-level
   * bindings. ComposeMainActivity_GeneratedInjector in the implements list makes this the
   * component that injects that activity.
   */
  @Subcomponent(
      modules = {
        FragmentCBuilderModule.class,
        ViewCBuilderModule.class,
        HiltWrapper_ActivityModule.class,
        HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent, ComposeMainActivity_GeneratedInjector {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Holds the six KeyModules and the SavedStateHandle module and attaches both ActivityC and
   * ViewModelC, so activities and view models created under one retained component share its
   * ActivityRetainedScoped objects.
   */
  @Subcomponent(
      modules = {
        ActivityCBuilderModule.class,
        ViewModelCBuilderModule.class,
        HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
        HiltWrapper_SavedStateHandleModule.class,
        NewsViewModel_HiltModules.KeyModule.class,
        PlansViewModel_HiltModules.KeyModule.class,
        SlotTopUpViewModel_HiltModules.KeyModule.class,
        SubscriptionControlViewModel_HiltModules.KeyModule.class,
        SupportViewModel_HiltModules.KeyModule.class,
        VpnViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Root of the tree and the only component here with app modules, so objects from NetworkModule,
   * ChatModule and the others are visible to every child. Implementing
   * ValvotraApp_GeneratedInjector, ChatEntryPoint and VideoPlayerEntryPoint lets the application
   * and code outside injection read from it directly.
   */
  @Component(
      modules = {
        ActivityRetainedCBuilderModule.class,
        ServiceCBuilderModule.class,
        ApplicationContextModule.class,
        CatalogModule.class,
        ChatModule.class,
        HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
        NetworkModule.class,
        OfflineModule.class,
        PaymentsModule.class,
        ProfileCacheModule.class,
        SupportFxModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent, ValvotraApp_GeneratedInjector, ChatEntryPoint, VideoPlayerEntryPoint {
  }

  /**
   * Declares no modules, so whatever a service injects comes from SingletonC or from ServiceScoped
   * types.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }
}
