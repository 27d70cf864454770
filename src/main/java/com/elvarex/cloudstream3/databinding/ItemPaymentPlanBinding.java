/*
 * Binds one payment plan row: inflate loads item_payment_plan and bind resolves the badge, price
 * and title texts into public fields. Each call creates a separate tree and binding, so rows for
 * several plans do not share views. A binding is returned only if all three texts exist; otherwise
 * bind throws with the name of the first missing ID.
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

import com.elvarex.cloudstream3.R;

public final class ItemPaymentPlanBinding implements ViewBinding {
  /**
   * Row root, which bind requires to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView planBadgeText;

  @NonNull
  public final TextView planPriceText;

  @NonNull
  public final TextView planTitleText;

  /**
   * Private; bind is the only caller and passes views it has checked for null.
   */
  private ItemPaymentPlanBinding(@NonNull LinearLayout rootView, @NonNull TextView planBadgeText,
      @NonNull TextView planPriceText, @NonNull TextView planTitleText) {
    this.rootView = rootView;
    this.planBadgeText = planBadgeText;
    this.planPriceText = planPriceText;
    this.planTitleText = planTitleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPaymentPlanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPaymentPlanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses parent only for layout parameters; attaching is done by hand below.
    View root = inflater.inflate(R.layout.item_payment_plan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPaymentPlanBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view; its ID is reported below.
    int id;
    missingId: {
      id = R.id.planBadgeText;
      // Checks badge, then price, then title; the first missing one ends the search.
      TextView planBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (planBadgeText == null) {
        break missingId;
      }

      id = R.id.planPriceText;
      TextView planPriceText = ViewBindings.findChildViewById(rootView, id);
      if (planPriceText == null) {
        break missingId;
      }

      id = R.id.planTitleText;
      TextView planTitleText = ViewBindings.findChildViewById(rootView, id);
      if (planTitleText == null) {
        break missingId;
      }

      return new ItemPaymentPlanBinding((LinearLayout) rootView, planBadgeText, planPriceText,
          planTitleText);
    }
    // Builds the message from the failed ID's resource name instead of its bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
