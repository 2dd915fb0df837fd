/*
 * Binds the enrollment_info_item table row by finding a label text view and a value text view
 * under its TableRow root. bind throws with the resource name of the first one it cannot find.
 */
package com.cisco.secureclient.zta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.secureclient.zta.R;

public final class EnrollmentInfoItemBinding implements ViewBinding {
  @NonNull
  private final TableRow rootView;

  @NonNull
  public final TextView tvInfoLabel;

  @NonNull
  public final TextView tvInfoValue;

  private EnrollmentInfoItemBinding(@NonNull TableRow rootView, @NonNull TextView tvInfoLabel,
      @NonNull TextView tvInfoValue) {
    this.rootView = rootView;
    this.tvInfoLabel = tvInfoLabel;
    this.tvInfoValue = tvInfoValue;
  }

  @Override
  @NonNull
  public TableRow getRoot() {
    return rootView;
  }

  @NonNull
  public static EnrollmentInfoItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EnrollmentInfoItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, and the root is added to parent only when attachToParent is true.
    View root = inflater.inflate(R.layout.enrollment_info_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EnrollmentInfoItemBinding bind(@NonNull View rootView) {
    int id;
    // The label is looked up before the value. If both are missing, only tv_info_label is named.
    missingId: {
      id = R.id.tv_info_label;
      TextView tvInfoLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoLabel == null) {
        break missingId;
      }

      id = R.id.tv_info_value;
      TextView tvInfoValue = ViewBindings.findChildViewById(rootView, id);
      if (tvInfoValue == null) {
        break missingId;
      }

      // The cast requires the row's root to be a TableRow.
      return new EnrollmentInfoItemBinding((TableRow) rootView, tvInfoLabel, tvInfoValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
