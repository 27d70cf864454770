/*
 * Binds the trial welcome dialog layout: inflate builds the tree from dialog_trial_welcome and
 * bind resolves the expiry text plus the start and VIP buttons into final fields. A binding exists
 * only when all three views were found; otherwise bind throws with the resource name of the first
 * one missing. Callers set the expiry text and click listeners through these fields and show
 * getRoot() in the dialog.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.elvarex.cloudstream3.R;

public final class DialogTrialWelcomeBinding implements ViewBinding {
  /**
   * The layout's root, cast in bind; a non-LinearLayout root makes bind throw ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView trialExpiryText;

  @NonNull
  public final MaterialButton trialStartBtn;

  @NonNull
  public final MaterialButton trialVipBtn;

  /**
   * Only bind calls this, after every lookup succeeded.
   */
  private DialogTrialWelcomeBinding(@NonNull LinearLayout rootView,
      @NonNull TextView trialExpiryText, @NonNull MaterialButton trialStartBtn,
      @NonNull MaterialButton trialVipBtn) {
    this.rootView = rootView;
    this.trialExpiryText = trialExpiryText;
    this.trialStartBtn = trialStartBtn;
    this.trialVipBtn = trialVipBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTrialWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTrialWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout parameters only; attaching is done below so the same path serves both
    // attach and detach callers.
    View root = inflater.inflate(R.layout.dialog_trial_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTrialWelcomeBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view; its ID is reported below.
    int id;
    missingId: {
      id = R.id.trialExpiryText;
      // Lookups run in the order expiry text, start button, VIP button, and the first null stops
      // the rest.
      TextView trialExpiryText = ViewBindings.findChildViewById(rootView, id);
      if (trialExpiryText == null) {
        break missingId;
      }

      id = R.id.trialStartBtn;
      MaterialButton trialStartBtn = ViewBindings.findChildViewById(rootView, id);
      if (trialStartBtn == null) {
        break missingId;
      }

      id = R.id.trialVipBtn;
      MaterialButton trialVipBtn = ViewBindings.findChildViewById(rootView, id);
      if (trialVipBtn == null) {
        break missingId;
      }

      return new DialogTrialWelcomeBinding((LinearLayout) rootView, trialExpiryText, trialStartBtn,
          trialVipBtn);
    }
    // Turns the failed integer ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
