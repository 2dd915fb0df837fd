/*
 * Binds the configuration_exclude_item row layout. It inflates or wraps a LinearLayout root and
 * finds the single text view with id tv_config_exclude_value. bind throws NullPointerException
 * naming that id when the view is absent.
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

public final class ConfigurationExcludeItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvConfigExcludeValue;

  private ConfigurationExcludeItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvConfigExcludeValue) {
    this.rootView = rootView;
    this.tvConfigExcludeValue = tvConfigExcludeValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfigurationExcludeItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConfigurationExcludeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, and the root is added to parent only when attachToParent is true.
    View root = inflater.inflate(R.layout.configuration_exclude_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConfigurationExcludeItemBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets the failed lookup skip construction and reach the exception with id
    // set.
    missingId: {
      id = R.id.tv_config_exclude_value;
      TextView tvConfigExcludeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvConfigExcludeValue == null) {
        break missingId;
      }

      // The cast requires the row's root to be a LinearLayout.
      return new ConfigurationExcludeItemBinding((LinearLayout) rootView, tvConfigExcludeValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
