/*
 * Binds the TV form of a payment plan row: inflate loads item_payment_plan_tv and bind resolves
 * the badge, price and title texts. It looks up the same three IDs as the phone row, so code
 * filling a row can set the same field names on either binding, though the two are separate types.
 * bind returns only when all three texts are present and otherwise throws naming the first missing
 * ID.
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

public final class ItemPaymentPlanTvBinding implements ViewBinding {
  /**
   * Root of the TV row; bind casts it to LinearLayout and fails on any other type.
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
   * Only bind builds instances, so every field holds a found view.
   */
  private ItemPaymentPlanTvBinding(@NonNull LinearLayout rootView,
      @NonNull TextView planBadgeText, @NonNull TextView planPriceText,
      @NonNull TextView planTitleText) {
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
  public static ItemPaymentPlanTvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPaymentPlanTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides layout parameters but is attached to only when attachToParent is true.
    View root = inflater.inflate(R.layout.item_payment_plan_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPaymentPlanTvBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view; its ID is reported below.
    int id;
    missingId: {
      id = R.id.planBadgeText;
      // Same lookup order as the phone row: badge, price, then title.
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

      return new ItemPaymentPlanTvBinding((LinearLayout) rootView, planBadgeText, planPriceText,
          planTitleText);
    }
    // id is left at the failed lookup, so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
