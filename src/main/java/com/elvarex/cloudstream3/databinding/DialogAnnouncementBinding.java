/*
 * Binds the dialog_announcement layout, whose root is a LinearLayout, to typed fields for its
 * action and close buttons, badge, body, image and title. The inflate overloads build the view
 * tree and pass its root to bind. bind looks up each child by id and throws a NullPointerException
 * naming the first absent one. Only when all are found does it call the private constructor, so
 * every field of a returned instance is non-null.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.elvarex.cloudstream3.R;

/**
 * Instances come only from bind, since the constructor is private.
 */
public final class DialogAnnouncementBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton announcementActionBtn;

  @NonNull
  public final TextView announcementBadge;

  @NonNull
  public final TextView announcementBody;

  @NonNull
  public final MaterialButton announcementCloseBtn;

  @NonNull
  public final ImageView announcementImage;

  @NonNull
  public final TextView announcementTitle;

  private DialogAnnouncementBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton announcementActionBtn, @NonNull TextView announcementBadge,
      @NonNull TextView announcementBody, @NonNull MaterialButton announcementCloseBtn,
      @NonNull ImageView announcementImage, @NonNull TextView announcementTitle) {
    this.rootView = rootView;
    this.announcementActionBtn = announcementActionBtn;
    this.announcementBadge = announcementBadge;
    this.announcementBody = announcementBody;
    this.announcementCloseBtn = announcementCloseBtn;
    this.announcementImage = announcementImage;
    this.announcementTitle = announcementTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAnnouncementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAnnouncementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater returns the dialog's own root. A parent only supplies layout
    // params, and attaching is done separately with addView, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_announcement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAnnouncementBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first one missing is reported by its id.
    int id;
    // A failed lookup breaks out with id still set to the missing view's id, so the throw below
    // always reports the view that was absent.
    missingId: {
      id = R.id.announcementActionBtn;
      MaterialButton announcementActionBtn = ViewBindings.findChildViewById(rootView, id);
      if (announcementActionBtn == null) {
        break missingId;
      }

      id = R.id.announcementBadge;
      TextView announcementBadge = ViewBindings.findChildViewById(rootView, id);
      if (announcementBadge == null) {
        break missingId;
      }

      id = R.id.announcementBody;
      TextView announcementBody = ViewBindings.findChildViewById(rootView, id);
      if (announcementBody == null) {
        break missingId;
      }

      id = R.id.announcementCloseBtn;
      MaterialButton announcementCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (announcementCloseBtn == null) {
        break missingId;
      }

      id = R.id.announcementImage;
      ImageView announcementImage = ViewBindings.findChildViewById(rootView, id);
      if (announcementImage == null) {
        break missingId;
      }

      id = R.id.announcementTitle;
      TextView announcementTitle = ViewBindings.findChildViewById(rootView, id);
      if (announcementTitle == null) {
        break missingId;
      }

      // The arguments are positional; swapping two of the same type, such as announcementBadge and
      // announcementBody, would compile but bind the wrong views. The cast throws
      // ClassCastException if the layout's root is not a LinearLayout.
      return new DialogAnnouncementBinding((LinearLayout) rootView, announcementActionBtn,
          announcementBadge, announcementBody, announcementCloseBtn, announcementImage,
          announcementTitle);
    }
    // Resolves the numeric id to its package:id/entry name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
