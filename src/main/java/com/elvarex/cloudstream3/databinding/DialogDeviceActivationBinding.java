/*
 * Binds the dialog_device_activation layout to typed fields for its nine child views. Both inflate
 * overloads inflate the layout and then pass the root to bind, which looks up each child by id and
 * builds the holder only when every one is found. A missing child makes bind throw a
 * NullPointerException that names the resource, so no instance exists with a null field. The root
 * is exposed through getRoot.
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

public final class DialogDeviceActivationBinding implements ViewBinding {
    /**
     * Kept private and returned through getRoot, typed as LinearLayout because bind casts the
     * inflated root to that type.
     */
    private final LinearLayout rootView;

    public final MaterialButton dialogCheckStatusBtn;

    public final TextView dialogCopyButton;

    public final LinearLayout dialogCopyContainer;

    public final TextView dialogDeviceIdText;

    public final TextView dialogMessageText;

    public final ImageView dialogQrImage;

    public final LinearLayout dialogQrSection;

    public final TextView dialogStatusBadge;

    public final MaterialButton dialogTrialBtn;

    /**
     * Private, so instances come only from bind, after every child lookup has returned a non-null
     * view.
     */
    private DialogDeviceActivationBinding(LinearLayout rootView,
            MaterialButton dialogCheckStatusBtn, TextView dialogCopyButton, LinearLayout dialogCopyContainer,
            TextView dialogDeviceIdText, TextView dialogMessageText, ImageView dialogQrImage,
            LinearLayout dialogQrSection, TextView dialogStatusBadge, MaterialButton dialogTrialBtn) {
        this.rootView = rootView;
        this.dialogCheckStatusBtn = dialogCheckStatusBtn;
        this.dialogCopyButton = dialogCopyButton;
        this.dialogCopyContainer = dialogCopyContainer;
        this.dialogDeviceIdText = dialogDeviceIdText;
        this.dialogMessageText = dialogMessageText;
        this.dialogQrImage = dialogQrImage;
        this.dialogQrSection = dialogQrSection;
        this.dialogStatusBadge = dialogStatusBadge;
        this.dialogTrialBtn = dialogTrialBtn;
    }

    /**
     * Returns the same root instance on every call, the view holding all the child fields.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogDeviceActivationBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, LayoutInflater has no parent to resolve the root's layout_
        // attributes against, so they are ignored.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogDeviceActivationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the inflater from attaching the view itself; the parent is still
        // used to build layout params, and attaching is done below only when asked. If
        // attachToParent is true, parent must be non-null or addView throws.
        View root = inflater.inflate(R.layout.dialog_device_activation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogDeviceActivationBinding bind(@NonNull View rootView) {
        // Any missing child view breaks out with its id for the error below.
        int id;
        // Labeled block: each failed lookup breaks out with id still holding the id that was not
        // found. The error below therefore names the first missing view in this order, for example
        // dialogCopyButton when the first button exists but that text view does not.
        missingId: {
            id = R.id.dialogCheckStatusBtn;
            MaterialButton dialogCheckStatusBtn = ViewBindings.findChildViewById(rootView, id);
            if (dialogCheckStatusBtn == null) {
                break missingId;
            }

            id = R.id.dialogCopyButton;
            TextView dialogCopyButton = ViewBindings.findChildViewById(rootView, id);
            if (dialogCopyButton == null) {
                break missingId;
            }

            id = R.id.dialogCopyContainer;
            LinearLayout dialogCopyContainer = ViewBindings.findChildViewById(rootView, id);
            if (dialogCopyContainer == null) {
                break missingId;
            }

            id = R.id.dialogDeviceIdText;
            TextView dialogDeviceIdText = ViewBindings.findChildViewById(rootView, id);
            if (dialogDeviceIdText == null) {
                break missingId;
            }

            id = R.id.dialogMessageText;
            TextView dialogMessageText = ViewBindings.findChildViewById(rootView, id);
            if (dialogMessageText == null) {
                break missingId;
            }

            id = R.id.dialogQrImage;
            ImageView dialogQrImage = ViewBindings.findChildViewById(rootView, id);
            if (dialogQrImage == null) {
                break missingId;
            }

            id = R.id.dialogQrSection;
            LinearLayout dialogQrSection = ViewBindings.findChildViewById(rootView, id);
            if (dialogQrSection == null) {
                break missingId;
            }

            id = R.id.dialogStatusBadge;
            TextView dialogStatusBadge = ViewBindings.findChildViewById(rootView, id);
            if (dialogStatusBadge == null) {
                break missingId;
            }

            id = R.id.dialogTrialBtn;
            MaterialButton dialogTrialBtn = ViewBindings.findChildViewById(rootView, id);
            if (dialogTrialBtn == null) {
                break missingId;
            }

            // The cast needs the layout's root to be a LinearLayout; any other root type throws
            // ClassCastException here.
            return new DialogDeviceActivationBinding((LinearLayout) rootView, dialogCheckStatusBtn,
                    dialogCopyButton, dialogCopyContainer, dialogDeviceIdText, dialogMessageText,
                    dialogQrImage, dialogQrSection, dialogStatusBadge, dialogTrialBtn);
        }
        // getResourceName turns the numeric id into its full package:type/entry name, which makes
        // the message readable.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
