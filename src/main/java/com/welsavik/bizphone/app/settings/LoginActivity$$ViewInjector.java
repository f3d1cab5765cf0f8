/*
 * Connects a LoginActivity to its layout: inject looks up four required text views by resource ID
 * and stores them in the activity's fields, then routes clicks on the sign-in button to
 * performLoginNow. reset clears those four fields again.
 */
package com.welsavik.bizphone.app.settings;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.welsavik.bizphone.R;

public class LoginActivity$$ViewInjector<T extends LoginActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description if the layout lacks the ID, so each field
    // is non-null once inject returns.
    view = finder.findRequiredView(source, R.id.textViewCopyRight, "field 'textViewCopyRight'");
    target.textViewCopyRight = finder.castView(view, R.id.textViewCopyRight, "field 'textViewCopyRight'");
    view = finder.findRequiredView(source, R.id.txtDomain, "field 'txtDomain'");
    target.txtDomain = finder.castView(view, R.id.txtDomain, "field 'txtDomain'");
    view = finder.findRequiredView(source, R.id.txtPassword, "field 'txtPassword'");
    target.txtPassword = finder.castView(view, R.id.txtPassword, "field 'txtPassword'");
    view = finder.findRequiredView(source, R.id.txtUsername, "field 'txtUsername'");
    target.txtUsername = finder.castView(view, R.id.txtUsername, "field 'txtUsername'");
    view = finder.findRequiredView(source, R.id.btnSignInEmail, "method 'performLoginNow'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.performLoginNow(clickedView);
        }
      });
  }

  /**
   * Only the fields are cleared; the click listener set in inject stays on the button.
   */
  @Override public void reset(T target) {
    target.textViewCopyRight = null;
    target.txtDomain = null;
    target.txtPassword = null;
    target.txtUsername = null;
  }
}
