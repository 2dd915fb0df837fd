/*
 * Binds the configuration_include_item row layout. It inflates or wraps a LinearLayout root and
 * finds the text view with id tv_config_include_value. bind throws NullPointerException naming
 * that id when the view is absent.
 */
package com.cisco.secureclient.zta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.secureclient.zta.R;

public final class ConfigurationIncludeItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvConfigIncludeValue;

  private ConfigurationIncludeItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvConfigIncludeValue) {
    this.rootView = rootView;
    this.tvConfigIncludeValue = tvConfigIncludeValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfigurationIncludeItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConfigurationIncludeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, and the root is added to parent only when attachToParent is true.
    View root = inflater.inflate(R.layout.configuration_include_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConfigurationIncludeItemBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets the failed lookup skip construction and reach the exception with id
    // set.
    missingId: {
      id = R.id.tv_config_include_value;
      TextView tvConfigIncludeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvConfigIncludeValue == null) {
        break missingId;
      }

      // The cast requires the row's root to be a LinearLayout.
      return new ConfigurationIncludeItemBinding((LinearLayout) rootView, tvConfigIncludeValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
