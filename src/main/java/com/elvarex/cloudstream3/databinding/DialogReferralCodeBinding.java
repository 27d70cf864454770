/*
 * Binds the referral-code dialog layout to typed fields so callers never look views up by ID
 * themselves. inflate builds the view tree from the dialog_referral_code layout and passes its
 * root to bind. bind finds the code input, the open-site text and the skip and submit buttons.
 * Instances come only from bind, so a caller gets either a binding with all four views present or
 * an exception naming the first missing ID. The binding only holds view references and keeps no
 * other state.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.elvarex.cloudstream3.R;

public final class DialogReferralCodeBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; bind casts the given view to LinearLayout,
   * so a root of another type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText referralFriendCodeInput;

  @NonNull
  public final TextView referralOpenSiteBtn;

  @NonNull
  public final MaterialButton referralSkipBtn;

  @NonNull
  public final MaterialButton referralSubmitBtn;

  /**
   * Private so that bind is the only way to build one, which is what keeps every field non-null.
   */
  private DialogReferralCodeBinding(@NonNull LinearLayout rootView,
      @NonNull EditText referralFriendCodeInput, @NonNull TextView referralOpenSiteBtn,
      @NonNull MaterialButton referralSkipBtn, @NonNull MaterialButton referralSubmitBtn) {
    this.rootView = rootView;
    this.referralFriendCodeInput = referralFriendCodeInput;
    this.referralOpenSiteBtn = referralOpenSiteBtn;
    this.referralSkipBtn = referralSkipBtn;
    this.referralSubmitBtn = referralSubmitBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogReferralCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout parameters are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogReferralCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent so the root's layout parameters are built from it, but attaches by hand only
    // when asked; with attachToParent false the caller adds getRoot() where it wants.
    View root = inflater.inflate(R.layout.dialog_referral_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogReferralCodeBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view; its ID is reported below.
    int id;
    missingId: {
      id = R.id.referralFriendCodeInput;
      // Searches the views below rootView for this ID; null means the layout has no such view.
      EditText referralFriendCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (referralFriendCodeInput == null) {
        break missingId;
      }

      id = R.id.referralOpenSiteBtn;
      TextView referralOpenSiteBtn = ViewBindings.findChildViewById(rootView, id);
      if (referralOpenSiteBtn == null) {
        break missingId;
      }

      id = R.id.referralSkipBtn;
      MaterialButton referralSkipBtn = ViewBindings.findChildViewById(rootView, id);
      if (referralSkipBtn == null) {
        break missingId;
      }

      id = R.id.referralSubmitBtn;
      MaterialButton referralSubmitBtn = ViewBindings.findChildViewById(rootView, id);
      if (referralSubmitBtn == null) {
        break missingId;
      }

      return new DialogReferralCodeBinding((LinearLayout) rootView, referralFriendCodeInput,
          referralOpenSiteBtn, referralSkipBtn, referralSubmitBtn);
    }
    // id still holds the ID that failed, e.g. if the skip button is absent it is the skip button's
    // ID, and its resource name makes the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
