/*
 * Binds the views of the activity_device_activation_tv layout to typed public fields so callers
 * can reach each one without their own findViewById lookups. Either inflate overload builds the
 * view tree and passes its root to bind. bind looks up the other children by resource id, takes
 * the root itself as a FrameLayout, and hands everything to the private constructor. If a lookup
 * finds nothing, bind throws a NullPointerException naming that id instead of returning, so any
 * instance that exists has every field non-null. getRoot returns the same FrameLayout object that
 * mainScrollView holds.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.elvarex.cloudstream3.R;

/**
 * Holds one final reference per view of the layout. The constructor is private, so instances come
 * only from bind, and holders can rely on no field being null.
 */
public final class ActivityDeviceActivationTvBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot. It is the same object as mainScrollView,
   * because bind passes the root for both.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView activationSubtitleText;

  @NonNull
  public final MaterialButton backTrialBtn;

  @NonNull
  public final MaterialButton checkPaymentBtn;

  @NonNull
  public final MaterialButton confirmOrderBtn;

  /**
   * Typed as TextView, not MaterialButton, despite its name. bind assigns the found view to this
   * type, so the layout's view with this id must be a TextView or a subclass, or the assignment
   * throws ClassCastException.
   */
  @NonNull
  public final TextView copyDeviceIdBtn;

  @NonNull
  public final LinearLayout deviceIdContainer;

  @NonNull
  public final TextView deviceIdText;

  @NonNull
  public final MaterialButton freeTrialBtn;

  /**
   * Not found by id: bind fills it with the root view cast to FrameLayout, so it always refers to
   * the object getRoot returns.
   */
  @NonNull
  public final FrameLayout mainScrollView;

  @NonNull
  public final LinearLayout optionalInputsContainer;

  @NonNull
  public final TextView orderCountdownText;

  @NonNull
  public final TextView orderInfoText;

  @NonNull
  public final LinearLayout paymentContentContainer;

  @NonNull
  public final TextView paymentStatusPollText;

  @NonNull
  public final LinearLayout plansContainer;

  @NonNull
  public final LinearLayout plansErrorLayout;

  @NonNull
  public final TextView plansErrorText;

  @NonNull
  public final ProgressBar plansLoadingBar;

  @NonNull
  public final MaterialButton plansRetryBtn;

  @NonNull
  public final LinearLayout qrCardBox;

  @NonNull
  public final ImageView qrImageView;

  @NonNull
  public final ProgressBar qrLoadingBar;

  @NonNull
  public final TextView qrSectionSubtitle;

  @NonNull
  public final TextView qrSectionTitle;

  /**
   * One of three EditText fields, along with telegramUsernameInput and voucherInput. The binding
   * only holds them and never reads or checks their text.
   */
  @NonNull
  public final EditText referralInput;

  @NonNull
  public final TextView selectedPlanSummaryText;

  @NonNull
  public final MaterialButton startWatchingBtn;

  @NonNull
  public final TextView statusBadge;

  @NonNull
  public final LinearLayout successContainer;

  @NonNull
  public final TextView successDetailsText;

  @NonNull
  public final MaterialButton telegramNextBtn;

  @NonNull
  public final LinearLayout telegramStepContainer;

  @NonNull
  public final EditText telegramUsernameInput;

  /**
   * Typed as TextView like copyDeviceIdBtn, so the same type rule applies to the view the layout
   * gives this id.
   */
  @NonNull
  public final TextView toggleOptionalSectionBtn;

  @NonNull
  public final TextView trialBadgeText;

  @NonNull
  public final LinearLayout trialCardContainer;

  @NonNull
  public final TextView trialSubtitleText;

  @NonNull
  public final TextView trialTitleText;

  @NonNull
  public final EditText voucherInput;

  @NonNull
  public final MaterialButton wizardBackBtn;

  @NonNull
  public final TextView wizardStepText;

  private ActivityDeviceActivationTvBinding(@NonNull FrameLayout rootView,
      @NonNull TextView activationSubtitleText, @NonNull MaterialButton backTrialBtn,
      @NonNull MaterialButton checkPaymentBtn, @NonNull MaterialButton confirmOrderBtn,
      @NonNull TextView copyDeviceIdBtn, @NonNull LinearLayout deviceIdContainer,
      @NonNull TextView deviceIdText, @NonNull MaterialButton freeTrialBtn,
      @NonNull FrameLayout mainScrollView, @NonNull LinearLayout optionalInputsContainer,
      @NonNull TextView orderCountdownText, @NonNull TextView orderInfoText,
      @NonNull LinearLayout paymentContentContainer, @NonNull TextView paymentStatusPollText,
      @NonNull LinearLayout plansContainer, @NonNull LinearLayout plansErrorLayout,
      @NonNull TextView plansErrorText, @NonNull ProgressBar plansLoadingBar,
      @NonNull MaterialButton plansRetryBtn, @NonNull LinearLayout qrCardBox,
      @NonNull ImageView qrImageView, @NonNull ProgressBar qrLoadingBar,
      @NonNull TextView qrSectionSubtitle, @NonNull TextView qrSectionTitle,
      @NonNull EditText referralInput, @NonNull TextView selectedPlanSummaryText,
      @NonNull MaterialButton startWatchingBtn, @NonNull TextView statusBadge,
      @NonNull LinearLayout successContainer, @NonNull TextView successDetailsText,
      @NonNull MaterialButton telegramNextBtn, @NonNull LinearLayout telegramStepContainer,
      @NonNull EditText telegramUsernameInput, @NonNull TextView toggleOptionalSectionBtn,
      @NonNull TextView trialBadgeText, @NonNull LinearLayout trialCardContainer,
      @NonNull TextView trialSubtitleText, @NonNull TextView trialTitleText,
      @NonNull EditText voucherInput, @NonNull MaterialButton wizardBackBtn,
      @NonNull TextView wizardStepText) {
    // There is one assignment per field. Adding a view means adding a field, a parameter here, an
    // assignment, a lookup in bind and an argument in bind's constructor call, all in matching
    // positions.
    this.rootView = rootView;
    this.activationSubtitleText = activationSubtitleText;
    this.backTrialBtn = backTrialBtn;
    this.checkPaymentBtn = checkPaymentBtn;
    this.confirmOrderBtn = confirmOrderBtn;
    this.copyDeviceIdBtn = copyDeviceIdBtn;
    this.deviceIdContainer = deviceIdContainer;
    this.deviceIdText = deviceIdText;
    this.freeTrialBtn = freeTrialBtn;
    this.mainScrollView = mainScrollView;
    this.optionalInputsContainer = optionalInputsContainer;
    this.orderCountdownText = orderCountdownText;
    this.orderInfoText = orderInfoText;
    this.paymentContentContainer = paymentContentContainer;
    this.paymentStatusPollText = paymentStatusPollText;
    this.plansContainer = plansContainer;
    this.plansErrorLayout = plansErrorLayout;
    this.plansErrorText = plansErrorText;
    this.plansLoadingBar = plansLoadingBar;
    this.plansRetryBtn = plansRetryBtn;
    this.qrCardBox = qrCardBox;
    this.qrImageView = qrImageView;
    this.qrLoadingBar = qrLoadingBar;
    this.qrSectionSubtitle = qrSectionSubtitle;
    this.qrSectionTitle = qrSectionTitle;
    this.referralInput = referralInput;
    this.selectedPlanSummaryText = selectedPlanSummaryText;
    this.startWatchingBtn = startWatchingBtn;
    this.statusBadge = statusBadge;
    this.successContainer = successContainer;
    this.successDetailsText = successDetailsText;
    this.telegramNextBtn = telegramNextBtn;
    this.telegramStepContainer = telegramStepContainer;
    this.telegramUsernameInput = telegramUsernameInput;
    this.toggleOptionalSectionBtn = toggleOptionalSectionBtn;
    this.trialBadgeText = trialBadgeText;
    this.trialCardContainer = trialCardContainer;
    this.trialSubtitleText = trialSubtitleText;
    this.trialTitleText = trialTitleText;
    this.voucherInput = voucherInput;
    this.wizardBackBtn = wizardBackBtn;
    this.wizardStepText = wizardStepText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // The covariant FrameLayout return type lets callers use the root as a FrameLayout without a
    // cast.
    return rootView;
  }

  @NonNull
  public static ActivityDeviceActivationTvBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so the root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceActivationTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, so it returns the layout's own root rather than the
    // parent, and that root is what bind must receive. A given parent is used only to build the
    // root's layout params; attaching happens on the next lines.
    View root = inflater.inflate(R.layout.activity_device_activation_tv, parent, false);
    // parent is dereferenced only on this branch, so null is accepted when attachToParent is false
    // but not when it is true.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so if it throws, the root has already been added to parent.
    return bind(root);
  }

  /**
   * Checks ids one at a time in alphabetical order. If both deviceIdText and qrImageView were
   * absent, the message would name deviceIdText, because it is checked first and the method stops
   * there.
   */
  @NonNull
  public static ActivityDeviceActivationTvBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first one missing is reported by its id.
    int id;
    // A failed lookup leaves id set to that view's id and breaks out of the block, skipping the
    // return. The code after the block therefore runs only on failure, and id always holds the id
    // that failed.
    missingId: {
      id = R.id.activationSubtitleText;
      TextView activationSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (activationSubtitleText == null) {
        break missingId;
      }

      id = R.id.backTrialBtn;
      MaterialButton backTrialBtn = ViewBindings.findChildViewById(rootView, id);
      if (backTrialBtn == null) {
        break missingId;
      }

      id = R.id.checkPaymentBtn;
      MaterialButton checkPaymentBtn = ViewBindings.findChildViewById(rootView, id);
      if (checkPaymentBtn == null) {
        break missingId;
      }

      id = R.id.confirmOrderBtn;
      MaterialButton confirmOrderBtn = ViewBindings.findChildViewById(rootView, id);
      if (confirmOrderBtn == null) {
        break missingId;
      }

      id = R.id.copyDeviceIdBtn;
      TextView copyDeviceIdBtn = ViewBindings.findChildViewById(rootView, id);
      if (copyDeviceIdBtn == null) {
        break missingId;
      }

      id = R.id.deviceIdContainer;
      LinearLayout deviceIdContainer = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdContainer == null) {
        break missingId;
      }

      id = R.id.deviceIdText;
      TextView deviceIdText = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdText == null) {
        break missingId;
      }

      id = R.id.freeTrialBtn;
      MaterialButton freeTrialBtn = ViewBindings.findChildViewById(rootView, id);
      if (freeTrialBtn == null) {
        break missingId;
      }

      // The root fills mainScrollView with no lookup and no null check. The cast throws
      // ClassCastException if the layout's root is not a FrameLayout, before the lookups for the
      // remaining ids run.
      FrameLayout mainScrollView = (FrameLayout) rootView;

      id = R.id.optionalInputsContainer;
      LinearLayout optionalInputsContainer = ViewBindings.findChildViewById(rootView, id);
      if (optionalInputsContainer == null) {
        break missingId;
      }

      id = R.id.orderCountdownText;
      TextView orderCountdownText = ViewBindings.findChildViewById(rootView, id);
      if (orderCountdownText == null) {
        break missingId;
      }

      id = R.id.orderInfoText;
      TextView orderInfoText = ViewBindings.findChildViewById(rootView, id);
      if (orderInfoText == null) {
        break missingId;
      }

      id = R.id.paymentContentContainer;
      LinearLayout paymentContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (paymentContentContainer == null) {
        break missingId;
      }

      id = R.id.paymentStatusPollText;
      TextView paymentStatusPollText = ViewBindings.findChildViewById(rootView, id);
      if (paymentStatusPollText == null) {
        break missingId;
      }

      id = R.id.plansContainer;
      LinearLayout plansContainer = ViewBindings.findChildViewById(rootView, id);
      if (plansContainer == null) {
        break missingId;
      }

      id = R.id.plansErrorLayout;
      LinearLayout plansErrorLayout = ViewBindings.findChildViewById(rootView, id);
      if (plansErrorLayout == null) {
        break missingId;
      }

      id = R.id.plansErrorText;
      TextView plansErrorText = ViewBindings.findChildViewById(rootView, id);
      if (plansErrorText == null) {
        break missingId;
      }

      id = R.id.plansLoadingBar;
      ProgressBar plansLoadingBar = ViewBindings.findChildViewById(rootView, id);
      if (plansLoadingBar == null) {
        break missingId;
      }

      id = R.id.plansRetryBtn;
      MaterialButton plansRetryBtn = ViewBindings.findChildViewById(rootView, id);
      if (plansRetryBtn == null) {
        break missingId;
      }

      id = R.id.qrCardBox;
      LinearLayout qrCardBox = ViewBindings.findChildViewById(rootView, id);
      if (qrCardBox == null) {
        break missingId;
      }

      id = R.id.qrImageView;
      ImageView qrImageView = ViewBindings.findChildViewById(rootView, id);
      if (qrImageView == null) {
        break missingId;
      }

      id = R.id.qrLoadingBar;
      ProgressBar qrLoadingBar = ViewBindings.findChildViewById(rootView, id);
      if (qrLoadingBar == null) {
        break missingId;
      }

      id = R.id.qrSectionSubtitle;
      TextView qrSectionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (qrSectionSubtitle == null) {
        break missingId;
      }

      id = R.id.qrSectionTitle;
      TextView qrSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (qrSectionTitle == null) {
        break missingId;
      }

      id = R.id.referralInput;
      EditText referralInput = ViewBindings.findChildViewById(rootView, id);
      if (referralInput == null) {
        break missingId;
      }

      id = R.id.selectedPlanSummaryText;
      TextView selectedPlanSummaryText = ViewBindings.findChildViewById(rootView, id);
      if (selectedPlanSummaryText == null) {
        break missingId;
      }

      id = R.id.startWatchingBtn;
      MaterialButton startWatchingBtn = ViewBindings.findChildViewById(rootView, id);
      if (startWatchingBtn == null) {
        break missingId;
      }

      id = R.id.statusBadge;
      TextView statusBadge = ViewBindings.findChildViewById(rootView, id);
      if (statusBadge == null) {
        break missingId;
      }

      id = R.id.successContainer;
      LinearLayout successContainer = ViewBindings.findChildViewById(rootView, id);
      if (successContainer == null) {
        break missingId;
      }

      id = R.id.successDetailsText;
      TextView successDetailsText = ViewBindings.findChildViewById(rootView, id);
      if (successDetailsText == null) {
        break missingId;
      }

      id = R.id.telegramNextBtn;
      MaterialButton telegramNextBtn = ViewBindings.findChildViewById(rootView, id);
      if (telegramNextBtn == null) {
        break missingId;
      }

      id = R.id.telegramStepContainer;
      LinearLayout telegramStepContainer = ViewBindings.findChildViewById(rootView, id);
      if (telegramStepContainer == null) {
        break missingId;
      }

      id = R.id.telegramUsernameInput;
      EditText telegramUsernameInput = ViewBindings.findChildViewById(rootView, id);
      if (telegramUsernameInput == null) {
        break missingId;
      }

      id = R.id.toggleOptionalSectionBtn;
      TextView toggleOptionalSectionBtn = ViewBindings.findChildViewById(rootView, id);
      if (toggleOptionalSectionBtn == null) {
        break missingId;
      }

      id = R.id.trialBadgeText;
      TextView trialBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (trialBadgeText == null) {
        break missingId;
      }

      id = R.id.trialCardContainer;
      LinearLayout trialCardContainer = ViewBindings.findChildViewById(rootView, id);
      if (trialCardContainer == null) {
        break missingId;
      }

      id = R.id.trialSubtitleText;
      TextView trialSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (trialSubtitleText == null) {
        break missingId;
      }

      id = R.id.trialTitleText;
      TextView trialTitleText = ViewBindings.findChildViewById(rootView, id);
      if (trialTitleText == null) {
        break missingId;
      }

      id = R.id.voucherInput;
      EditText voucherInput = ViewBindings.findChildViewById(rootView, id);
      if (voucherInput == null) {
        break missingId;
      }

      id = R.id.wizardBackBtn;
      MaterialButton wizardBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (wizardBackBtn == null) {
        break missingId;
      }

      id = R.id.wizardStepText;
      TextView wizardStepText = ViewBindings.findChildViewById(rootView, id);
      if (wizardStepText == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The arguments are positional and many share a
      // type, so their order must follow the constructor's parameter list exactly; otherwise views
      // land in the wrong fields with no compile error.
      return new ActivityDeviceActivationTvBinding((FrameLayout) rootView, activationSubtitleText,
          backTrialBtn, checkPaymentBtn, confirmOrderBtn, copyDeviceIdBtn, deviceIdContainer,
          deviceIdText, freeTrialBtn, mainScrollView, optionalInputsContainer, orderCountdownText,
          orderInfoText, paymentContentContainer, paymentStatusPollText, plansContainer,
          plansErrorLayout, plansErrorText, plansLoadingBar, plansRetryBtn, qrCardBox, qrImageView,
          qrLoadingBar, qrSectionSubtitle, qrSectionTitle, referralInput, selectedPlanSummaryText,
          startWatchingBtn, statusBadge, successContainer, successDetailsText, telegramNextBtn,
          telegramStepContainer, telegramUsernameInput, toggleOptionalSectionBtn, trialBadgeText,
          trialCardContainer, trialSubtitleText, trialTitleText, voucherInput, wizardBackBtn,
          wizardStepText);
    }
    // getResourceName turns the numeric id into its full resource name in package:id/entry form,
    // so the message names the view rather than showing a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so bind's @NonNull return holds on every path that
    // completes.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
