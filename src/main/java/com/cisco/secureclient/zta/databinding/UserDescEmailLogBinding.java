/*
 * Holds typed references to the views of the user_desc_email_log layout: a scroll view containing
 * a drag handle, a header, text input fields and send and cancel buttons. Callers get an instance
 * from inflate, which builds the layout and passes it to bind, or from bind on a view tree they
 * already have. bind looks up each required child id in a fixed order and constructs the binding
 * only when every one is found, so every public field is non-null once an instance exists.
 */
package com.cisco.secureclient.zta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.secureclient.zta.R;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

public final class UserDescEmailLogBinding implements ViewBinding {
  /**
   * bind casts the root to NestedScrollView and stores it here; getRoot returns it so callers can
   * show or attach the whole sheet.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final BottomSheetDragHandleView dragHandle;

  @NonNull
  public final TextInputLayout emailRecipient;

  @NonNull
  public final TextInputLayout emailTimeText;

  @NonNull
  public final MaterialButton logCancelButton;

  @NonNull
  public final MaterialButton logSendButton;

  @NonNull
  public final LinearLayout logUserInput;

  @NonNull
  public final TextInputLayout problemDesc;

  @NonNull
  public final TextInputLayout reproduceSteps;

  @NonNull
  public final TextView userDescHeader;

  /**
   * Private so that instances come only from bind, which has already null-checked every argument.
   */
  private UserDescEmailLogBinding(@NonNull NestedScrollView rootView,
      @NonNull BottomSheetDragHandleView dragHandle, @NonNull TextInputLayout emailRecipient,
      @NonNull TextInputLayout emailTimeText, @NonNull MaterialButton logCancelButton,
      @NonNull MaterialButton logSendButton, @NonNull LinearLayout logUserInput,
      @NonNull TextInputLayout problemDesc, @NonNull TextInputLayout reproduceSteps,
      @NonNull TextView userDescHeader) {
    this.rootView = rootView;
    this.dragHandle = dragHandle;
    this.emailRecipient = emailRecipient;
    this.emailTimeText = emailTimeText;
    this.logCancelButton = logCancelButton;
    this.logSendButton = logSendButton;
    this.logUserInput = logUserInput;
    this.problemDesc = problemDesc;
    this.reproduceSteps = reproduceSteps;
    this.userDescHeader = userDescHeader;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static UserDescEmailLogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller must add getRoot to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserDescEmailLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, even when attaching, so the parent only supplies layout parameters.
    // With true, inflate would return the parent instead of the layout root, and bind would then
    // look up ids against the wrong view.
    View root = inflater.inflate(R.layout.user_desc_email_log, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserDescEmailLogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each step assigns id before its lookup, so when a lookup returns null and breaks out, id
    // still names that view. Views are checked in the order written, so only the first missing one
    // is reported.
    missingId: {
      id = R.id.drag_handle;
      BottomSheetDragHandleView dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.email_recipient;
      TextInputLayout emailRecipient = ViewBindings.findChildViewById(rootView, id);
      if (emailRecipient == null) {
        break missingId;
      }

      id = R.id.email_time_text;
      TextInputLayout emailTimeText = ViewBindings.findChildViewById(rootView, id);
      if (emailTimeText == null) {
        break missingId;
      }

      id = R.id.log_cancel_button;
      MaterialButton logCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (logCancelButton == null) {
        break missingId;
      }

      id = R.id.log_send_button;
      MaterialButton logSendButton = ViewBindings.findChildViewById(rootView, id);
      if (logSendButton == null) {
        break missingId;
      }

      id = R.id.log_user_input;
      LinearLayout logUserInput = ViewBindings.findChildViewById(rootView, id);
      if (logUserInput == null) {
        break missingId;
      }

      id = R.id.problem_desc;
      TextInputLayout problemDesc = ViewBindings.findChildViewById(rootView, id);
      if (problemDesc == null) {
        break missingId;
      }

      id = R.id.reproduce_steps;
      TextInputLayout reproduceSteps = ViewBindings.findChildViewById(rootView, id);
      if (reproduceSteps == null) {
        break missingId;
      }

      id = R.id.user_desc_header;
      TextView userDescHeader = ViewBindings.findChildViewById(rootView, id);
      if (userDescHeader == null) {
        break missingId;
      }

      // A root that is not a NestedScrollView fails here with ClassCastException, even when all
      // children are present.
      return new UserDescEmailLogBinding((NestedScrollView) rootView, dragHandle, emailRecipient,
          emailTimeText, logCancelButton, logSendButton, logUserInput, problemDesc,
          reproduceSteps, userDescHeader);
    }
    // Example: if the layout has no email_time_text, the block breaks with id equal to
    // R.id.email_time_text. The message then ends with that id's resource name in
    // package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
