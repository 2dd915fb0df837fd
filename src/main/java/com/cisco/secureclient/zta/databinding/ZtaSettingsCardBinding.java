/*
 * Maps the zta_settings_card layout to typed fields: the card root, a button, two images and two
 * text views. It matches the zta_card binding but has no alert view, so a layout lacking
 * v_zta_alert_rec still binds here. inflate creates the card and calls bind, which checks each
 * child id in order and throws on the first one absent.
 */
package com.cisco.secureclient.zta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.secureclient.zta.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ZtaSettingsCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton bZta;

  @NonNull
  public final ImageView ivZtaArrow;

  @NonNull
  public final ImageView ivZtaIcon;

  /**
   * Holds the same reference as rootView, because bind casts the root rather than searching for
   * this view.
   */
  @NonNull
  public final MaterialCardView mcvZta;

  @NonNull
  public final TextView tvZtaDesc;

  @NonNull
  public final TextView tvZtaTitle;

  private ZtaSettingsCardBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton bZta,
      @NonNull ImageView ivZtaArrow, @NonNull ImageView ivZtaIcon,
      @NonNull MaterialCardView mcvZta, @NonNull TextView tvZtaDesc,
      @NonNull TextView tvZtaTitle) {
    this.rootView = rootView;
    this.bZta = bZta;
    this.ivZtaArrow = ivZtaArrow;
    this.ivZtaIcon = ivZtaIcon;
    this.mcvZta = mcvZta;
    this.tvZtaDesc = tvZtaDesc;
    this.tvZtaTitle = tvZtaTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ZtaSettingsCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ZtaSettingsCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the card as the returned view for bind. Any
    // attaching happens explicitly afterwards and requires parent to be non-null.
    View root = inflater.inflate(R.layout.zta_settings_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZtaSettingsCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Because id is updated before every lookup, breaking out of this block leaves the id of the
    // first missing view for the message below.
    missingId: {
      id = R.id.b_zta;
      MaterialButton bZta = ViewBindings.findChildViewById(rootView, id);
      if (bZta == null) {
        break missingId;
      }

      id = R.id.iv_zta_arrow;
      ImageView ivZtaArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivZtaArrow == null) {
        break missingId;
      }

      id = R.id.iv_zta_icon;
      ImageView ivZtaIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivZtaIcon == null) {
        break missingId;
      }

      // This cast comes before the two text view lookups. A root of the wrong type therefore fails
      // with ClassCastException before any missing text view would be reported.
      MaterialCardView mcvZta = (MaterialCardView) rootView;

      id = R.id.tv_zta_desc;
      TextView tvZtaDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvZtaDesc == null) {
        break missingId;
      }

      id = R.id.tv_zta_title;
      TextView tvZtaTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvZtaTitle == null) {
        break missingId;
      }

      return new ZtaSettingsCardBinding((MaterialCardView) rootView, bZta, ivZtaArrow, ivZtaIcon,
          mcvZta, tvZtaDesc, tvZtaTitle);
    }
    // Example: if tv_zta_desc is absent, id still holds R.id.tv_zta_desc, and the exception names
    // that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
