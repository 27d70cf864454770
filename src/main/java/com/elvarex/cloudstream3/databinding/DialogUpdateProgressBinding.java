/*
 * Binds the update progress dialog layout: inflate loads dialog_update_progress and bind finds the
 * progress bar and the progress and speed texts. The layout IDs are snake_case and map to
 * camelCase fields, e.g. update_speed_text becomes updateSpeedText. Since bind fails on the first
 * missing view, a returned binding always has all three views. Callers update the bar and the two
 * texts through these fields while the dialog is shown.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

public final class DialogUpdateProgressBinding implements ViewBinding {
  /**
   * Root view of the dialog; bind requires it to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar updateProgressBar;

  @NonNull
  public final TextView updateProgressText;

  @NonNull
  public final TextView updateSpeedText;

  /**
   * Reached only from bind, so none of the arguments is null.
   */
  private DialogUpdateProgressBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar updateProgressBar, @NonNull TextView updateProgressText,
      @NonNull TextView updateSpeedText) {
    this.rootView = rootView;
    this.updateProgressBar = updateProgressBar;
    this.updateProgressText = updateProgressText;
    this.updateSpeedText = updateSpeedText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added below only when attachToParent is true, so its
    // layout parameters still come from parent.
    View root = inflater.inflate(R.layout.dialog_update_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateProgressBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view; its ID is reported below.
    int id;
    missingId: {
      id = R.id.update_progress_bar;
      // The bar is looked up first; if it is absent, neither text is searched.
      ProgressBar updateProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (updateProgressBar == null) {
        break missingId;
      }

      id = R.id.update_progress_text;
      TextView updateProgressText = ViewBindings.findChildViewById(rootView, id);
      if (updateProgressText == null) {
        break missingId;
      }

      id = R.id.update_speed_text;
      // Last lookup; reaching the constructor below means all three were found.
      TextView updateSpeedText = ViewBindings.findChildViewById(rootView, id);
      if (updateSpeedText == null) {
        break missingId;
      }

      return new DialogUpdateProgressBinding((LinearLayout) rootView, updateProgressBar,
          updateProgressText, updateSpeedText);
    }
    // id holds the last ID tried, which is the missing one, and getResourceName turns it into
    // readable text for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
