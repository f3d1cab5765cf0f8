/*
 * Fills the two view fields of a CallerIDSelectionActivity: inject finds the search field and the
 * empty-state layout by id in the given source and casts each into the target, and reset sets both
 * fields back to null.
 */
package com.welsavik.bizphone.app.phonebook.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.welsavik.bizphone.R;

public class CallerIDSelectionActivity$$ViewInjector<T extends CallerIDSelectionActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.listSearchHome, "field 'searchEditText'");
    target.searchEditText = finder.castView(view, R.id.listSearchHome, "field 'searchEditText'");
    view = finder.findRequiredView(source, R.id.noCallerIDView, "field 'emptyView'");
    target.emptyView = finder.castView(view, R.id.noCallerIDView, "field 'emptyView'");
  }

  /**
   * Drops both view references, so the target holds no views after reset.
   */
  @Override public void reset(T target) {
    target.searchEditText = null;
    target.emptyView = null;
  }
}
