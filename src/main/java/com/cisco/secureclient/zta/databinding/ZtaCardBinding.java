/*
 * Binds the views of the zta_card layout to typed fields: a MaterialCardView root holding a
 * button, two images, two text views and a plain View. inflate builds the layout and hands it to
 * bind. bind resolves each child by id in turn and throws naming the first one that is missing, so
 * a constructed binding has no null fields.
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

public final class ZtaCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton bZta;

  @NonNull
  public final ImageView ivZtaArrow;

  @NonNull
  public final ImageView ivZtaIcon;

  /**
   * The same object as rootView: bind takes it from the root itself rather than looking it up by
   * id.
   */
  @NonNull
  public final MaterialCardView mcvZta;

  @NonNull
  public final TextView tvZtaDesc;

  @NonNull
  public final TextView tvZtaTitle;

  /**
   * Typed as a plain View, so bind accepts any view class under this id.
   */
  @NonNull
  public final View vZtaAlertRec;

  private ZtaCardBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton bZta,
      @NonNull ImageView ivZtaArrow, @NonNull ImageView ivZtaIcon,
      @NonNull MaterialCardView mcvZta, @NonNull TextView tvZtaDesc, @NonNull TextView tvZtaTitle,
      @NonNull View vZtaAlertRec) {
    this.rootView = rootView;
    this.bZta = bZta;
    this.ivZtaArrow = ivZtaArrow;
    this.ivZtaIcon = ivZtaIcon;
    this.mcvZta = mcvZta;
    this.tvZtaDesc = tvZtaDesc;
    this.tvZtaTitle = tvZtaTitle;
    this.vZtaAlertRec = vZtaAlertRec;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ZtaCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ZtaCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so the returned view is the card itself. Attaching, when requested, is
    // done by hand below and needs a non-null parent.
    View root = inflater.inflate(R.layout.zta_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZtaCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is set before each lookup, so a break leaves it holding the missing view's id for the
    // message below.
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

      // Neither a lookup nor a null check here, because the root is reused. A root that is not a
      // MaterialCardView throws ClassCastException at this point, before the remaining text views
      // are checked.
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

      id = R.id.v_zta_alert_rec;
      View vZtaAlertRec = ViewBindings.findChildViewById(rootView, id);
      if (vZtaAlertRec == null) {
        break missingId;
      }

      return new ZtaCardBinding((MaterialCardView) rootView, bZta, ivZtaArrow, ivZtaIcon, mcvZta,
          tvZtaDesc, tvZtaTitle, vZtaAlertRec);
    }
    // getResourceName turns the numeric id into a readable name, such as package:id/tv_zta_title,
    // for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
