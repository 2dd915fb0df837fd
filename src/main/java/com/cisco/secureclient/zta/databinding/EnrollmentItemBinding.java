/*
 * Binds the enrollment_item layout, which has no child views that the binding needs. It only holds
 * the LinearLayout root.
 */
package com.cisco.secureclient.zta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cisco.secureclient.zta.R;

public final class EnrollmentItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private EnrollmentItemBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EnrollmentItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EnrollmentItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, and the root is added to parent only when attachToParent is true.
    View root = inflater.inflate(R.layout.enrollment_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EnrollmentItemBinding bind(@NonNull View rootView) {
    // With no child lookups, a null root is the only missing-view case, so it is rejected
    // explicitly.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast requires the layout's root to be a LinearLayout.
    return new EnrollmentItemBinding((LinearLayout) rootView);
  }
}
