/*
 * Binds the fragment_home layout to typed fields: a RelativeLayout root with a status image, a
 * scroll view, an enrollment list and an included alert card. inflate creates the tree and hands
 * its root to bind. bind resolves the four children by id in order and wraps the card view in a
 * ZtaCardBinding. A missing id ends the lookups and raises a NullPointerException naming that id.
 */
package com.cisco.secureclient.zta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.secureclient.zta.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivStatusPic;

  @NonNull
  public final NestedScrollView nsvEnrollments;

  @NonNull
  public final RecyclerView rvEnrollment;

  /**
   * A nested binding over the included card view rather than the view itself.
   */
  @NonNull
  public final ZtaCardBinding ztaAlertCard;

  private FragmentHomeBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivStatusPic,
      @NonNull NestedScrollView nsvEnrollments, @NonNull RecyclerView rvEnrollment,
      @NonNull ZtaCardBinding ztaAlertCard) {
    this.rootView = rootView;
    this.ivStatusPic = ivStatusPic;
    this.nsvEnrollments = nsvEnrollments;
    this.rvEnrollment = rvEnrollment;
    this.ztaAlertCard = ztaAlertCard;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is this layout's root, which bind casts to
    // RelativeLayout; the view is attached to parent only when asked.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set for the error below.
    int id;
    missingId: {
      id = R.id.iv_status_pic;
      ImageView ivStatusPic = ViewBindings.findChildViewById(rootView, id);
      if (ivStatusPic == null) {
        break missingId;
      }

      id = R.id.nsv_enrollments;
      NestedScrollView nsvEnrollments = ViewBindings.findChildViewById(rootView, id);
      if (nsvEnrollments == null) {
        break missingId;
      }

      // Looked up from the root like the other children, so it is found wherever it sits below the
      // root.
      id = R.id.rv_enrollment;
      RecyclerView rvEnrollment = ViewBindings.findChildViewById(rootView, id);
      if (rvEnrollment == null) {
        break missingId;
      }

      id = R.id.zta_alert_card;
      View ztaAlertCard = ViewBindings.findChildViewById(rootView, id);
      if (ztaAlertCard == null) {
        break missingId;
      }
      ZtaCardBinding binding_ztaAlertCard = ZtaCardBinding.bind(ztaAlertCard);

      return new FragmentHomeBinding((RelativeLayout) rootView, ivStatusPic, nsvEnrollments,
          rvEnrollment, binding_ztaAlertCard);
    }
    // getResourceName turns the int id left at the break into its full resource name; for example,
    // when only zta_alert_card is absent, the message carries that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
