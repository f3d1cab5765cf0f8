/*
 * Binds the views of a HomeScreenFragment layout to the fragment's fields and attaches click and
 * long-click listeners that call its handler methods. inject looks up each id in source through
 * the ButterKnife Finder, casts the view to the field's type and assigns it. Any listener is
 * attached right after that lookup, because the single view variable is then reused for the next
 * id. reset undoes only the field assignments, and inject can succeed only once the layout holds
 * every id, since each lookup is required.
 */
package com.welsavik.bizphone.app.phone;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.welsavik.bizphone.R;

/**
 * The type parameter lets one injector serve HomeScreenFragment and its subclasses, so every field
 * and handler it touches must be accessible from this package.
 */
public class HomeScreenFragment$$ViewInjector<T extends com.welsavik.bizphone.app.phone.HomeScreenFragment> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails, with the given description in its message, when an id is absent from
   * source. A layout missing any one of these ids therefore cannot be injected at all.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.contactExtensionView, "field 'contactExtensionView'");
    target.contactExtensionView = finder.castView(view, R.id.contactExtensionView, "field 'contactExtensionView'");
    view = finder.findRequiredView(source, R.id.listContactExt, "field 'listContactExt'");
    target.listContactExt = finder.castView(view, R.id.listContactExt, "field 'listContactExt'");
    view = finder.findRequiredView(source, R.id.listSearchAB, "field 'listSearchAB'");
    target.listSearchAB = finder.castView(view, R.id.listSearchAB, "field 'listSearchAB'");
    view = finder.findRequiredView(source, R.id.emptyFileViewAB, "field 'emptyFileViewAB'");
    target.emptyFileViewAB = finder.castView(view, R.id.emptyFileViewAB, "field 'emptyFileViewAB'");
    view = finder.findRequiredView(source, R.id.textViewEmptyFileDescAB, "field 'textViewEmptyFileDescAB'");
    target.textViewEmptyFileDescAB = finder.castView(view, R.id.textViewEmptyFileDescAB, "field 'textViewEmptyFileDescAB'");
    view = finder.findRequiredView(source, R.id.imageViewEmptyLogoAB, "field 'imageViewEmptyLogoAB'");
    target.imageViewEmptyLogoAB = finder.castView(view, R.id.imageViewEmptyLogoAB, "field 'imageViewEmptyLogoAB'");
    // The description names the field, which differs from the id here (listLoadingViewAB becomes
    // loadingListViewAB); searchEditTextHome and emptyViewHome below differ from their ids in the
    // same way.
    view = finder.findRequiredView(source, R.id.listLoadingViewAB, "field 'loadingListViewAB'");
    target.loadingListViewAB = finder.castView(view, R.id.listLoadingViewAB, "field 'loadingListViewAB'");
    view = finder.findRequiredView(source, R.id.dialPadView, "field 'dialPadView'");
    target.dialPadView = finder.castView(view, R.id.dialPadView, "field 'dialPadView'");
    view = finder.findRequiredView(source, R.id.listSuggestions, "field 'listSuggestions'");
    target.listSuggestions = finder.castView(view, R.id.listSuggestions, "field 'listSuggestions'");
    view = finder.findRequiredView(source, R.id.call_settings_bar, "field 'call_settings_bar'");
    target.call_settings_bar = finder.castView(view, R.id.call_settings_bar, "field 'call_settings_bar'");
    // This view is both a field and the long-click source for showNumberOptionsMenu. The listener
    // must be set before view is reassigned by the next lookup.
    view = finder.findRequiredView(source, R.id.textViewNumber, "field 'numberTextView' and method 'showNumberOptionsMenu'");
    target.numberTextView = finder.castView(view, R.id.textViewNumber, "field 'numberTextView'");
    // The handler's boolean is returned unchanged: true consumes the long press, while false lets
    // the press go on to ordinary click handling.
    view.setOnLongClickListener(
      new View.OnLongClickListener() {
        @Override public boolean onLongClick(
          View p0
        ) {
          return target.showNumberOptionsMenu(
            p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.textViewName, "field 'textViewName'");
    target.textViewName = finder.castView(view, R.id.textViewName, "field 'textViewName'");
    view = finder.findRequiredView(source, R.id.textViewCountryCode, "field 'textViewCountryCode' and method 'selectCountryCode'");
    target.textViewCountryCode = finder.castView(view, R.id.textViewCountryCode, "field 'textViewCountryCode'");
    // DebouncingOnClickListener passes a tap to doClick only after filtering out repeats that
    // arrive in quick succession, so a burst of taps runs selectCountryCode once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.selectCountryCode(
            p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.call, "field 'dialButtonCall'");
    target.dialButtonCall = finder.castView(view, R.id.call, "field 'dialButtonCall'");
    // The erase key carries two handlers: a tap goes to removeSingleDigit and a long press goes to
    // eraseAllDigits.
    view = finder.findRequiredView(source, R.id.erase, "field 'dialButtonErase', method 'removeSingleDigit', and method 'eraseAllDigits'");
    target.dialButtonErase = finder.castView(view, R.id.erase, "field 'dialButtonErase'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.removeSingleDigit(
            p0
          );
        }
      });
    // This is set on the same view as the click listener above. Whether a single-digit removal
    // also follows a long press depends on the value eraseAllDigits returns.
    view.setOnLongClickListener(
      new View.OnLongClickListener() {
        @Override public boolean onLongClick(
          View p0
        ) {
          return target.eraseAllDigits(
            p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.homeScreenView, "field 'homeScreenView'");
    target.homeScreenView = finder.castView(view, R.id.homeScreenView, "field 'homeScreenView'");
    view = finder.findRequiredView(source, R.id.listSearchHome, "field 'searchEditTextHome'");
    target.searchEditTextHome = finder.castView(view, R.id.listSearchHome, "field 'searchEditTextHome'");
    view = finder.findRequiredView(source, R.id.emptyFileViewHome, "field 'emptyViewHome'");
    target.emptyViewHome = finder.castView(view, R.id.emptyFileViewHome, "field 'emptyViewHome'");
    view = finder.findRequiredView(source, R.id.listLoadingViewHome, "field 'loadingViewHome'");
    target.loadingViewHome = finder.castView(view, R.id.listLoadingViewHome, "field 'loadingViewHome'");
    view = finder.findRequiredView(source, R.id.listRecent, "field 'listRecent'");
    target.listRecent = finder.castView(view, R.id.listRecent, "field 'listRecent'");
    // Three separate views route to account-info-box handlers: this background button, the box
    // itself and btnCloseModal below.
    view = finder.findRequiredView(source, R.id.accountInfoBoxBackgroundBtn, "field 'accountInfoBoxBackgroundBtn' and method 'hideAccountInfoBox2'");
    target.accountInfoBoxBackgroundBtn = finder.castView(view, R.id.accountInfoBoxBackgroundBtn, "field 'accountInfoBoxBackgroundBtn'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.hideAccountInfoBox2(
            p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.companyName, "field 'companyName'");
    target.companyName = finder.castView(view, R.id.companyName, "field 'companyName'");
    view = finder.findRequiredView(source, R.id.userFullName, "field 'userFullName'");
    target.userFullName = finder.castView(view, R.id.userFullName, "field 'userFullName'");
    view = finder.findRequiredView(source, R.id.userMobile, "field 'userMobile'");
    target.userMobile = finder.castView(view, R.id.userMobile, "field 'userMobile'");
    view = finder.findRequiredView(source, R.id.userAvatar, "field 'userAvatar'");
    target.userAvatar = finder.castView(view, R.id.userAvatar, "field 'userAvatar'");
    view = finder.findRequiredView(source, R.id.companyAvatar, "field 'companyAvatar'");
    target.companyAvatar = finder.castView(view, R.id.companyAvatar, "field 'companyAvatar'");
    view = finder.findRequiredView(source, R.id.accountInfoBox, "field 'accountInfoBox' and method 'hideAccountInfoBox'");
    target.accountInfoBox = finder.castView(view, R.id.accountInfoBox, "field 'accountInfoBox'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.hideAccountInfoBox(
            p0
          );
        }
      });
    // This view is bound for its listener only and no field is assigned, so reset has nothing to
    // clear for it; list_action_button and zero below are handled the same way.
    view = finder.findRequiredView(source, R.id.btnCloseModal, "method 'hideAccountInfoBox3'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.hideAccountInfoBox3(
            p0
          );
        }
      });
    view = finder.findRequiredView(source, R.id.list_action_button, "method 'viewContactOrExtension'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.viewContactOrExtension(
            p0
          );
        }
      });
    // Long-pressing the zero key calls enterPlus; the key's ordinary tap is not bound here.
    view = finder.findRequiredView(source, R.id.zero, "method 'enterPlus'");
    view.setOnLongClickListener(
      new View.OnLongClickListener() {
        @Override public boolean onLongClick(
          View p0
        ) {
          return target.enterPlus(
            p0
          );
        }
      });
  }

  /**
   * Nulls the 27 fields that inject assigned, so the target no longer references those views; the
   * listeners stay attached to the views themselves.
   */
  @Override public void reset(T target) {
    target.contactExtensionView = null;
    target.listContactExt = null;
    target.listSearchAB = null;
    target.emptyFileViewAB = null;
    target.textViewEmptyFileDescAB = null;
    target.imageViewEmptyLogoAB = null;
    target.loadingListViewAB = null;
    target.dialPadView = null;
    target.listSuggestions = null;
    target.call_settings_bar = null;
    target.numberTextView = null;
    target.textViewName = null;
    target.textViewCountryCode = null;
    target.dialButtonCall = null;
    target.dialButtonErase = null;
    target.homeScreenView = null;
    target.searchEditTextHome = null;
    target.emptyViewHome = null;
    target.loadingViewHome = null;
    target.listRecent = null;
    target.accountInfoBoxBackgroundBtn = null;
    target.companyName = null;
    target.userFullName = null;
    target.userMobile = null;
    target.userAvatar = null;
    target.companyAvatar = null;
    target.accountInfoBox = null;
  }
}
