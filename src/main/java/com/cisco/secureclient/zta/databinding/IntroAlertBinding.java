/*
 * Binds the intro_alert layout to typed fields: a RelativeLayout root with an action button, a
 * second button, an image and an inner LinearLayout. inflate builds the tree and passes its root
 * to bind. bind resolves the four children by id in declaration order, and the first one missing
 * stops the search and becomes the id named in a NullPointerException. The resulting holder has
 * only final fields referring to the found views.
 */
package com.cisco.secureclient.zta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.secureclient.zta.R;
import com.google.android.material.button.MaterialButton;

public final class IntroAlertBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as MaterialButton, so a plain Button carrying this id would fail the implicit cast in
   * bind with ClassCastException.
   */
  @NonNull
  public final MaterialButton actionButton;

  @NonNull
  public final Button bMaybeLater;

  @NonNull
  public final ImageView ivIntroPic;

  @NonNull
  public final LinearLayout llAlert;

  private IntroAlertBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton actionButton, @NonNull Button bMaybeLater,
      @NonNull ImageView ivIntroPic, @NonNull LinearLayout llAlert) {
    this.rootView = rootView;
    this.actionButton = actionButton;
    this.bMaybeLater = bMaybeLater;
    this.ivIntroPic = ivIntroPic;
    this.llAlert = llAlert;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IntroAlertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IntroAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind sees this layout's root; parent.addView below needs a non-null
    // parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.intro_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IntroAlertBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set for the error below.
    int id;
    missingId: {
      id = R.id.action_button;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.b_maybe_later;
      Button bMaybeLater = ViewBindings.findChildViewById(rootView, id);
      if (bMaybeLater == null) {
        break missingId;
      }

      id = R.id.iv_intro_pic;
      ImageView ivIntroPic = ViewBindings.findChildViewById(rootView, id);
      if (ivIntroPic == null) {
        break missingId;
      }

      // Checked last, so when several ids are missing the error names the first that fails, in the
      // order action_button, b_maybe_later, iv_intro_pic, ll_alert.
      id = R.id.ll_alert;
      LinearLayout llAlert = ViewBindings.findChildViewById(rootView, id);
      if (llAlert == null) {
        break missingId;
      }

      return new IntroAlertBinding((RelativeLayout) rootView, actionButton, bMaybeLater,
          ivIntroPic, llAlert);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
