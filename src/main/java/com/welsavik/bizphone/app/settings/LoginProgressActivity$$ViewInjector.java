/*
 * Binds the login activity's progress bar: inject looks up the required view by its id in the
 * source, casts it to ProgressBar and stores it in the target's field, and reset clears that field
 * again.
 */
package com.welsavik.bizphone.app.settings;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.welsavik.bizphone.R;

public class LoginProgressActivity$$ViewInjector<T extends LoginProgressActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.loginProgress, "field 'loginProgress'");
    target.loginProgress = (ProgressBar) finder.castView(view, R.id.loginProgress, "field 'loginProgress'");
  }

  @Override public void reset(T target) {
    target.loginProgress = null;
  }
}
