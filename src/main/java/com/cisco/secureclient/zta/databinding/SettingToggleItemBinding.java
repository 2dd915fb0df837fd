/*
 * Binds the setting_toggle_item layout, whose root is a MaterialCardView containing a switch and
 * two text views, to typed fields. inflate creates the tree and hands its root to bind. The card
 * field needs no lookup because it is the root, while the switch, description and title are found
 * by id in that order. The first missing id ends the lookups and is named in a
 * NullPointerException.
 */
package com.cisco.secureclient.zta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.secureclient.zta.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class SettingToggleItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Refers to the same object as rootView, exposed under its own field name.
   */
  @NonNull
  public final MaterialCardView mcvIntroCard;

  @NonNull
  public final MaterialSwitch msToggle;

  @NonNull
  public final TextView tvSettingDesc;

  @NonNull
  public final TextView tvSettingTitle;

  private SettingToggleItemBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView mcvIntroCard, @NonNull MaterialSwitch msToggle,
      @NonNull TextView tvSettingDesc, @NonNull TextView tvSettingTitle) {
    this.rootView = rootView;
    this.mcvIntroCard = mcvIntroCard;
    this.msToggle = msToggle;
    this.tvSettingDesc = tvSettingDesc;
    this.tvSettingTitle = tvSettingTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingToggleItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingToggleItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.setting_toggle_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingToggleItemBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set for the error below.
    int id;
    missingId: {
      // Cast before any lookup, so a root that is not a MaterialCardView throws ClassCastException
      // rather than the missing-id error.
      MaterialCardView mcvIntroCard = (MaterialCardView) rootView;

      // id is first assigned here, so the card cast above can never reach the error path; only the
      // three lookups can.
      id = R.id.ms_toggle;
      MaterialSwitch msToggle = ViewBindings.findChildViewById(rootView, id);
      if (msToggle == null) {
        break missingId;
      }

      id = R.id.tv_setting_desc;
      TextView tvSettingDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingDesc == null) {
        break missingId;
      }

      id = R.id.tv_setting_title;
      TextView tvSettingTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingTitle == null) {
        break missingId;
      }

      // rootView and mcvIntroCard are given the same view, so getRoot() and mcvIntroCard return
      // one card.
      return new SettingToggleItemBinding((MaterialCardView) rootView, mcvIntroCard, msToggle,
          tvSettingDesc, tvSettingTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
