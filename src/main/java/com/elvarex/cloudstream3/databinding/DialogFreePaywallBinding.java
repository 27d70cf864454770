/*
 * Binds the dialog_free_paywall layout, whose root is a LinearLayout, to typed fields for its
 * dismiss and upgrade buttons, price hint, subtitle and title. inflate builds the tree and passes
 * its root to bind. bind checks each child by id in alphabetical order and throws a
 * NullPointerException naming the first one absent, so a returned binding always has all five
 * views.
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

/**
 * Instances are created only by bind, because the constructor is private.
 */
public final class DialogFreePaywallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton paywallDismissBtn;

  @NonNull
  public final TextView paywallPriceHint;

  @NonNull
  public final TextView paywallSubtitle;

  @NonNull
  public final TextView paywallTitle;

  @NonNull
  public final MaterialButton paywallUpgradeBtn;

  private DialogFreePaywallBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton paywallDismissBtn, @NonNull TextView paywallPriceHint,
      @NonNull TextView paywallSubtitle, @NonNull TextView paywallTitle,
      @NonNull MaterialButton paywallUpgradeBtn) {
    this.rootView = rootView;
    this.paywallDismissBtn = paywallDismissBtn;
    this.paywallPriceHint = paywallPriceHint;
    this.paywallSubtitle = paywallSubtitle;
    this.paywallTitle = paywallTitle;
    this.paywallUpgradeBtn = paywallUpgradeBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFreePaywallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFreePaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the returned view the dialog's own root. addView then attaches it only
    // when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_free_paywall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFreePaywallBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first one missing is reported by its id.
    int id;
    // Each failed lookup breaks out with id still set to the missing view's id. For example, if
    // paywallPriceHint and paywallTitle were both absent, the message would name paywallPriceHint,
    // because it is checked first.
    missingId: {
      id = R.id.paywallDismissBtn;
      MaterialButton paywallDismissBtn = ViewBindings.findChildViewById(rootView, id);
      if (paywallDismissBtn == null) {
        break missingId;
      }

      id = R.id.paywallPriceHint;
      TextView paywallPriceHint = ViewBindings.findChildViewById(rootView, id);
      if (paywallPriceHint == null) {
        break missingId;
      }

      id = R.id.paywallSubtitle;
      TextView paywallSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (paywallSubtitle == null) {
        break missingId;
      }

      id = R.id.paywallTitle;
      TextView paywallTitle = ViewBindings.findChildViewById(rootView, id);
      if (paywallTitle == null) {
        break missingId;
      }

      id = R.id.paywallUpgradeBtn;
      MaterialButton paywallUpgradeBtn = ViewBindings.findChildViewById(rootView, id);
      if (paywallUpgradeBtn == null) {
        break missingId;
      }

      // The three TextView arguments share a type, so only their position decides which field each
      // lands in. The cast requires the layout's root to be a LinearLayout.
      return new DialogFreePaywallBinding((LinearLayout) rootView, paywallDismissBtn,
          paywallPriceHint, paywallSubtitle, paywallTitle, paywallUpgradeBtn);
    }
    // Turns the numeric id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
