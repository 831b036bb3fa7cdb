/*
 * Base class that wires ComposeMainActivity into Hilt. A context-available listener injects the
 * activity once through its activity component. onCreate and onDestroy set up and clear the
 * SavedStateHandleHolder. The default ViewModel factory is wrapped with Hilt's, so injected
 * ViewModels can be created.
 */
package ru.valvotra.vpn.ui.compose;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * Hand-written in place of the base class Hilt's processor generates for the @AndroidEntryPoint
 * ComposeMainActivity: injects it from ActivityC before onCreate and hands Hilt's ViewModel factory
 * to viewModels()/hiltViewModel().
 */
public abstract class Hilt_ComposeMainActivity extends ComponentActivity implements GeneratedComponentManagerHolder {
  private volatile ActivityComponentManager componentManager;
  private SavedStateHandleHolder savedStateHandleHolder;
  /**
   * Makes repeated context-available callbacks inject only once.
   */
  private boolean injected;

  protected Hilt_ComposeMainActivity() {
    // The listener fires inside super.onCreate, so fields are injected before the subclass's own
    // onCreate code runs.
    addOnContextAvailableListener(context -> inject());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    savedStateHandleHolder = componentManager().getSavedStateHandleHolder();
    // Only an invalid holder receives the activity's default creation extras.
    if (savedStateHandleHolder.isInvalid()) {
      savedStateHandleHolder.setExtras(getDefaultViewModelCreationExtras());
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Null if onCreate never reached the assignment.
    if (savedStateHandleHolder != null) {
      savedStateHandleHolder.clear();
    }
  }

  @Override
  public final synchronized ActivityComponentManager componentManager() {
    if (componentManager == null) {
      componentManager = new ActivityComponentManager(this);
    }
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((ComposeMainActivity_GeneratedInjector) generatedComponent()).injectComposeMainActivity((ComposeMainActivity) this);
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Hilt-annotated ViewModels go through Hilt, and all others fall back to the activity's own
    // factory.
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
