/*
 * Binds MultiSelectionActivity's searchEditText to the listSearchHome view and emptyView to
 * noItemView through ButterKnife. findRequiredView fails if either view is absent from the layout.
 */
package com.welsavik.bizphone.app.phonebook.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.welsavik.bizphone.R;

public class MultiSelectionActivity$$ViewInjector<T extends com.welsavik.bizphone.app.phonebook.ui.MultiSelectionActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listSearchHome, "field 'searchEditText'");
    target.searchEditText = finder.castView(view, R.id.listSearchHome, "field 'searchEditText'");
    view = finder.findRequiredView(source, R.id.noItemView, "field 'emptyView'");
    target.emptyView = finder.castView(view, R.id.noItemView, "field 'emptyView'");
  }

  /**
   * Drops both view references so the activity no longer holds them.
   */
  @Override public void reset(T target) {
    target.searchEditText = null;
    target.emptyView = null;
  }
}
