/*
 * Declares the call that Hilt's component uses to fill ComposeMainActivity's injected fields.
 */
package ru.valvotra.vpn.ui.compose;

public interface ComposeMainActivity_GeneratedInjector {
  void injectComposeMainActivity(ComposeMainActivity activity);
}
