/*
 * Binds the alert_item card layout by finding two images, a text container and two text views
 * under its MaterialCardView root. The root is also exposed as mcvAlertItemCard. bind stops at the
 * first missing view and throws with that view's resource name.
 */
package com.cisco.secureclient.zta.databinding;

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

import com.cisco.secureclient.zta.R;
import com.google.android.material.card.MaterialCardView;

public final class AlertItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView ivAlertArrow;

  @NonNull
  public final ImageView ivAlertIcon;

  @NonNull
  public final LinearLayout llAlertText;

  @NonNull
  public final MaterialCardView mcvAlertItemCard;

  @NonNull
  public final TextView tvAlertDesc;

  @NonNull
  public final TextView tvAlertTitle;

  private AlertItemBinding(@NonNull MaterialCardView rootView, @NonNull ImageView ivAlertArrow,
      @NonNull ImageView ivAlertIcon, @NonNull LinearLayout llAlertText,
      @NonNull MaterialCardView mcvAlertItemCard, @NonNull TextView tvAlertDesc,
      @NonNull TextView tvAlertTitle) {
    this.rootView = rootView;
    this.ivAlertArrow = ivAlertArrow;
    this.ivAlertIcon = ivAlertIcon;
    this.llAlertText = llAlertText;
    this.mcvAlertItemCard = mcvAlertItemCard;
    this.tvAlertDesc = tvAlertDesc;
    this.tvAlertTitle = tvAlertTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static AlertItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlertItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so that adding to parent happens only when attachToParent is set. parent
    // must then be non-null.
    View root = inflater.inflate(R.layout.alert_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlertItemBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup leaves this block with id still set to the missing view.
    missingId: {
      id = R.id.iv_alert_arrow;
      ImageView ivAlertArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivAlertArrow == null) {
        break missingId;
      }

      id = R.id.iv_alert_icon;
      ImageView ivAlertIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivAlertIcon == null) {
        break missingId;
      }

      id = R.id.ll_alert_text;
      LinearLayout llAlertText = ViewBindings.findChildViewById(rootView, id);
      if (llAlertText == null) {
        break missingId;
      }

      // The card field is the root itself, so this step needs no lookup and cannot fail.
      MaterialCardView mcvAlertItemCard = (MaterialCardView) rootView;

      // If this lookup fails, the message reads "Missing required view with ID: " followed by the
      // package:id/tv_alert_desc resource name.
      id = R.id.tv_alert_desc;
      TextView tvAlertDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvAlertDesc == null) {
        break missingId;
      }

      id = R.id.tv_alert_title;
      TextView tvAlertTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAlertTitle == null) {
        break missingId;
      }

      // Both the root and mcvAlertItemCard receive the same MaterialCardView.
      return new AlertItemBinding((MaterialCardView) rootView, ivAlertArrow, ivAlertIcon,
          llAlertText, mcvAlertItemCard, tvAlertDesc, tvAlertTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
