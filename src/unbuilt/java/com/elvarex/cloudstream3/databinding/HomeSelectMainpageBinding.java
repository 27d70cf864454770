/*
 * Binds the main-page source picker layout: inflate loads home_select_mainpage and bind resolves
 * its list, its apply and cancel buttons with their holder, a licence header built from icon,
 * title, badge, expiry text and chevron, and an included chips layout. bind checks eleven IDs in a
 * fixed order and throws naming the first one absent. The included layout is not kept as a plain
 * view: its root is handed to TvtypesChipsScrollBinding.bind, and that nested binding is stored.
 * Callers fill the list and header through these fields and reach the chips through the nested
 * binding.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.elvarex.cloudstream3.R;

public final class HomeSelectMainpageBinding implements ViewBinding {
  /**
   * Root of the picker; bind casts the passed view to LinearLayout, so another root type throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton applyBtt;

  @NonNull
  public final LinearLayout applyBttHolder;

  @NonNull
  public final MaterialButton cancelBtt;

  @NonNull
  public final ListView listview1;

  @NonNull
  public final TextView sourcePickerLicenseBadge;

  @NonNull
  public final ImageView sourcePickerLicenseChevron;

  @NonNull
  public final TextView sourcePickerLicenseExpiry;

  @NonNull
  public final LinearLayout sourcePickerLicenseHeader;

  @NonNull
  public final ImageView sourcePickerLicenseIcon;

  @NonNull
  public final TextView sourcePickerLicenseTitle;

  /**
   * Holds the binding of the included chips layout, not the view itself; its root view is reached
   * through that binding.
   */
  @NonNull
  public final TvtypesChipsScrollBinding tvtypesChipsScroll;

  /**
   * Private; bind calls it only after all eleven lookups and the nested bind have produced values.
   */
  private HomeSelectMainpageBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton applyBtt, @NonNull LinearLayout applyBttHolder,
      @NonNull MaterialButton cancelBtt, @NonNull ListView listview1,
      @NonNull TextView sourcePickerLicenseBadge,
      @NonNull ImageView sourcePickerLicenseChevron,
      @NonNull TextView sourcePickerLicenseExpiry,
      @NonNull LinearLayout sourcePickerLicenseHeader,
      @NonNull ImageView sourcePickerLicenseIcon,
      @NonNull TextView sourcePickerLicenseTitle,
      @NonNull TvtypesChipsScrollBinding tvtypesChipsScroll) {
    this.rootView = rootView;
    this.applyBtt = applyBtt;
    this.applyBttHolder = applyBttHolder;
    this.cancelBtt = cancelBtt;
    this.listview1 = listview1;
    this.sourcePickerLicenseBadge = sourcePickerLicenseBadge;
    this.sourcePickerLicenseChevron = sourcePickerLicenseChevron;
    this.sourcePickerLicenseExpiry = sourcePickerLicenseExpiry;
    this.sourcePickerLicenseHeader = sourcePickerLicenseHeader;
    this.sourcePickerLicenseIcon = sourcePickerLicenseIcon;
    this.sourcePickerLicenseTitle = sourcePickerLicenseTitle;
    this.tvtypesChipsScroll = tvtypesChipsScroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeSelectMainpageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeSelectMainpageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used for layout parameters only; attaching happens below when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.home_select_mainpage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeSelectMainpageBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view; its ID is reported below.
    int id;
    missingId: {
      id = R.id.apply_btt;
      // Lookups follow the order of the checks below, so if both the apply and cancel buttons were
      // absent, the message would name the apply button.
      MaterialButton applyBtt = ViewBindings.findChildViewById(rootView, id);
      if (applyBtt == null) {
        break missingId;
      }

      id = R.id.apply_btt_holder;
      LinearLayout applyBttHolder = ViewBindings.findChildViewById(rootView, id);
      if (applyBttHolder == null) {
        break missingId;
      }

      id = R.id.cancel_btt;
      MaterialButton cancelBtt = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtt == null) {
        break missingId;
      }

      id = R.id.listview1;
      // The list is found as a ListView; its adapter is not set here.
      ListView listview1 = ViewBindings.findChildViewById(rootView, id);
      if (listview1 == null) {
        break missingId;
      }

      id = R.id.source_picker_license_badge;
      TextView sourcePickerLicenseBadge = ViewBindings.findChildViewById(rootView, id);
      if (sourcePickerLicenseBadge == null) {
        break missingId;
      }

      id = R.id.source_picker_license_chevron;
      ImageView sourcePickerLicenseChevron = ViewBindings.findChildViewById(rootView, id);
      if (sourcePickerLicenseChevron == null) {
        break missingId;
      }

      id = R.id.source_picker_license_expiry;
      TextView sourcePickerLicenseExpiry = ViewBindings.findChildViewById(rootView, id);
      if (sourcePickerLicenseExpiry == null) {
        break missingId;
      }

      id = R.id.source_picker_license_header;
      // The header container is found like the icon, title, badge, expiry and chevron around it,
      // and each of them must exist for bind to succeed.
      LinearLayout sourcePickerLicenseHeader = ViewBindings.findChildViewById(rootView, id);
      if (sourcePickerLicenseHeader == null) {
        break missingId;
      }

      id = R.id.source_picker_license_icon;
      ImageView sourcePickerLicenseIcon = ViewBindings.findChildViewById(rootView, id);
      if (sourcePickerLicenseIcon == null) {
        break missingId;
      }

      id = R.id.source_picker_license_title;
      TextView sourcePickerLicenseTitle = ViewBindings.findChildViewById(rootView, id);
      if (sourcePickerLicenseTitle == null) {
        break missingId;
      }

      id = R.id.tvtypes_chips_scroll;
      // Typed as a plain View because only its presence is checked here; its children are bound on
      // the next step.
      View tvtypesChipsScroll = ViewBindings.findChildViewById(rootView, id);
      if (tvtypesChipsScroll == null) {
        break missingId;
      }
      // The nested bind runs only after the include root is found, so a missing include is
      // reported by this method with its own ID.
      TvtypesChipsScrollBinding binding_tvtypesChipsScroll = TvtypesChipsScrollBinding.bind(tvtypesChipsScroll);

      return new HomeSelectMainpageBinding((LinearLayout) rootView, applyBtt, applyBttHolder,
          cancelBtt, listview1, sourcePickerLicenseBadge, sourcePickerLicenseChevron,
          sourcePickerLicenseExpiry, sourcePickerLicenseHeader, sourcePickerLicenseIcon,
          sourcePickerLicenseTitle, binding_tvtypesChipsScroll);
    }
    // id is the ID of the failed lookup, e.g. the chips include's ID when that view is missing,
    // and its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
