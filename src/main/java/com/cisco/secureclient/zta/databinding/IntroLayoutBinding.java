/*
 * Binds the intro_layout layout, a RelativeLayout root with one image, to typed fields. inflate
 * builds the tree and hands the root to bind, which finds the image by id and returns it with the
 * root. If the image is absent, bind throws a NullPointerException naming iv_intro_pic.
 */
package com.cisco.secureclient.zta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.secureclient.zta.R;

public final class IntroLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * IntroAlertBinding binds the same id, but each binding searches only the tree under its own
   * root, so each sees only its own layout's ImageView.
   */
  @NonNull
  public final ImageView ivIntroPic;

  private IntroLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivIntroPic) {
    this.rootView = rootView;
    this.ivIntroPic = ivIntroPic;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IntroLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IntroLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation keeps the returned view as the layout root that bind casts to
    // RelativeLayout; attaching happens only on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.intro_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IntroLayoutBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set for the error below.
    int id;
    missingId: {
      id = R.id.iv_intro_pic;
      ImageView ivIntroPic = ViewBindings.findChildViewById(rootView, id);
      if (ivIntroPic == null) {
        break missingId;
      }

      return new IntroLayoutBinding((RelativeLayout) rootView, ivIntroPic);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
