/*
 * Binds the in-call screen's views to fields of an InCallActivity and wires its buttons to the
 * activity's handler methods. inject looks up each view by resource id through the supplied
 * Finder, casts it to the field's type and stores it on the target. For buttons it also attaches a
 * debounced click listener that forwards the clicked view to a method of the same target. reset
 * later clears the stored fields, so inject must run once the layout exists. A missing or wrongly
 * typed view makes inject fail with a message built from the quoted description strings.
 */
package com.welsavik.bizphone.app.phone;

import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.welsavik.bizphone.R;

/**
 * The bound T extends InCallActivity lets one binder serve subclasses, since every field and
 * handler it touches is reached through InCallActivity members.
 */
public class InCallActivity$$ViewInjector<T extends InCallActivity> implements ButterKnife.Injector<T> {
  /**
   * source is whatever the finder searches, such as the activity or a root view, and the finder
   * decides how an id is resolved; target is final because each anonymous listener below captures
   * it and calls back into it on click.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails instead of returning null, and the quoted description names what was
    // being bound, so the error points at the field whose view is absent.
    view = finder.findRequiredView(source, R.id.call_info_panel, "field 'call_info_panel'");
    // castView converts to the declared type of the field, so changing a field's type in the
    // activity needs a matching widget in the layout.
    target.call_info_panel = finder.castView(view, R.id.call_info_panel, "field 'call_info_panel'");
    view = finder.findRequiredView(source, R.id.in_call_settings_panel, "field 'in_call_settings_panel'");
    target.in_call_settings_panel = finder.castView(view, R.id.in_call_settings_panel, "field 'in_call_settings_panel'");
    view = finder.findRequiredView(source, R.id.inCallControls, "field 'inCallControls'");
    target.inCallControls = finder.castView(view, R.id.inCallControls, "field 'inCallControls'");
    view = finder.findRequiredView(source, R.id.incomingCallControls, "field 'incomingCallControls'");
    target.incomingCallControls = finder.castView(view, R.id.incomingCallControls, "field 'incomingCallControls'");
    // The id btn_zero is stored under the name inCallBtnZero; field name and id need not match,
    // only the id must exist in the searched layout.
    view = finder.findRequiredView(source, R.id.btn_zero, "field 'inCallBtnZero'");
    target.inCallBtnZero = finder.castView(view, R.id.btn_zero, "field 'inCallBtnZero'");
    view = finder.findRequiredView(source, R.id.inCallNumPad, "field 'inCallNumPad'");
    target.inCallNumPad = finder.castView(view, R.id.inCallNumPad, "field 'inCallNumPad'");
    view = finder.findRequiredView(source, R.id.in_call_name, "field 'inCallName'");
    target.inCallName = finder.castView(view, R.id.in_call_name, "field 'inCallName'");
    view = finder.findRequiredView(source, R.id.in_call_number, "field 'inCallNumber'");
    target.inCallNumber = finder.castView(view, R.id.in_call_number, "field 'inCallNumber'");
    // When one view backs both a field and a handler, the description names both, so a failure
    // reports every binding that depends on it.
    view = finder.findRequiredView(source, R.id.speakerButton, "field 'speakerButton' and method 'toggleSpeaker'");
    target.speakerButton = finder.castView(view, R.id.speakerButton, "field 'speakerButton'");
    // The listener goes on the view just looked up, before view is reassigned; moving it below the
    // next findRequiredView would wire the wrong button.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        // DebouncingOnClickListener drops a second click that arrives before it re-enables itself,
        // so a quick double tap calls toggleSpeaker once.
        @Override public void doClick(
          View p0
        ) {
          // The clicked view is passed through unchanged, so the handler receives speakerButton
          // itself.
          target.toggleSpeaker(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.speakerButtonText, "field 'speakerButtonText'");
    target.speakerButtonText = finder.castView(view, R.id.speakerButtonText, "field 'speakerButtonText'");
    view = finder.findRequiredView(source, R.id.dialpadButton, "field 'dialpadButton' and method 'showNumpad'");
    target.dialpadButton = finder.castView(view, R.id.dialpadButton, "field 'dialpadButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showNumpad(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.dialpadButtonText, "field 'dialpadButtonText'");
    target.dialpadButtonText = finder.castView(view, R.id.dialpadButtonText, "field 'dialpadButtonText'");
    view = finder.findRequiredView(source, R.id.muteButton, "field 'muteButton' and method 'toggleMute'");
    target.muteButton = finder.castView(view, R.id.muteButton, "field 'muteButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.toggleMute(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.muteButtonText, "field 'muteButtonText'");
    target.muteButtonText = finder.castView(view, R.id.muteButtonText, "field 'muteButtonText'");
    // The view with id callOptionsButton is kept in the field transferButton, and its click goes
    // to showCallOptions.
    view = finder.findRequiredView(source, R.id.callOptionsButton, "field 'transferButton' and method 'showCallOptions'");
    target.transferButton = finder.castView(view, R.id.callOptionsButton, "field 'transferButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.showCallOptions(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.transferButtonText, "field 'transferButtonText'");
    target.transferButtonText = finder.castView(view, R.id.transferButtonText, "field 'transferButtonText'");
    view = finder.findRequiredView(source, R.id.holdButton, "field 'holdButton' and method 'toggleHold'");
    target.holdButton = finder.castView(view, R.id.holdButton, "field 'holdButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.toggleHold(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.holdButtonText, "field 'holdButtonText'");
    target.holdButtonText = finder.castView(view, R.id.holdButtonText, "field 'holdButtonText'");
    view = finder.findRequiredView(source, R.id.clearCallButton, "field 'clearCallButton' and method 'endCall'");
    target.clearCallButton = finder.castView(view, R.id.clearCallButton, "field 'clearCallButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.endCall(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.clearCallButtonText, "field 'clearCallButtonText'");
    target.clearCallButtonText = finder.castView(view, R.id.clearCallButtonText, "field 'clearCallButtonText'");
    // These settings labels and the two status views below are bound as fields only; no listener
    // is attached here, so any click behaviour for them has to be set up elsewhere.
    view = finder.findRequiredView(source, R.id.textViewDNCSettings, "field 'textViewDNCSettings'");
    target.textViewDNCSettings = finder.castView(view, R.id.textViewDNCSettings, "field 'textViewDNCSettings'");
    view = finder.findRequiredView(source, R.id.textViewRecSettings, "field 'textViewRecSettings'");
    target.textViewRecSettings = finder.castView(view, R.id.textViewRecSettings, "field 'textViewRecSettings'");
    view = finder.findRequiredView(source, R.id.textViewCallFwdSettings, "field 'textViewCallFwdSettings'");
    target.textViewCallFwdSettings = finder.castView(view, R.id.textViewCallFwdSettings, "field 'textViewCallFwdSettings'");
    view = finder.findRequiredView(source, R.id.textViewDNDSettings, "field 'textViewDNDSettings'");
    target.textViewDNDSettings = finder.castView(view, R.id.textViewDNDSettings, "field 'textViewDNDSettings'");
    view = finder.findRequiredView(source, R.id.in_call_elapsed_time, "field 'in_call_elapsed_time'");
    target.in_call_elapsed_time = finder.castView(view, R.id.in_call_elapsed_time, "field 'in_call_elapsed_time'");
    view = finder.findRequiredView(source, R.id.in_call_state, "field 'in_call_state'");
    target.in_call_state = finder.castView(view, R.id.in_call_state, "field 'in_call_state'");
    view = finder.findRequiredView(source, R.id.rejectCallWaitingButton, "field 'rejectCallWaitingButton' and method 'rejectCallWaiting'");
    target.rejectCallWaitingButton = finder.castView(view, R.id.rejectCallWaitingButton, "field 'rejectCallWaitingButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.rejectCallWaiting(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.answerCallWaitingButton, "field 'answerCallWaitingButton' and method 'answerCallWaiting'");
    target.answerCallWaitingButton = finder.castView(view, R.id.answerCallWaitingButton, "field 'answerCallWaitingButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.answerCallWaiting(p0);
        }
      });
    // rejectCallButton and answerCallButton are bound only for their click handlers; no field
    // keeps them, which is why reset has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.rejectCallButton, "method 'rejectIncomingCall'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.rejectIncomingCall(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.answerCallButton, "method 'answerIncomingCall'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.answerIncomingCall(p0);
        }
      });
  }

  /**
   * Nulls every field that inject assigned, in the same order, so the activity stops holding its
   * views; the click listeners stay on the views and still reference the target until those views
   * are discarded.
   */
  @Override public void reset(T target) {
    target.call_info_panel = null;
    target.in_call_settings_panel = null;
    target.inCallControls = null;
    target.incomingCallControls = null;
    target.inCallBtnZero = null;
    target.inCallNumPad = null;
    target.inCallName = null;
    target.inCallNumber = null;
    target.speakerButton = null;
    target.speakerButtonText = null;
    target.dialpadButton = null;
    target.dialpadButtonText = null;
    target.muteButton = null;
    target.muteButtonText = null;
    target.transferButton = null;
    target.transferButtonText = null;
    target.holdButton = null;
    target.holdButtonText = null;
    target.clearCallButton = null;
    target.clearCallButtonText = null;
    target.textViewDNCSettings = null;
    target.textViewRecSettings = null;
    target.textViewCallFwdSettings = null;
    target.textViewDNDSettings = null;
    target.in_call_elapsed_time = null;
    target.in_call_state = null;
    target.rejectCallWaitingButton = null;
    target.answerCallWaitingButton = null;
  }
}
