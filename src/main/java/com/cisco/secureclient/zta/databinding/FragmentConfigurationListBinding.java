/*
 * Wraps the fragment_configuration_list layout, whose root view is itself the RecyclerView.
 * inflate builds the tree, and bind exposes that same root twice, as getRoot() and as the list
 * field. Because no child lookup is needed, bind fails only on a null root or a root that is not a
 * RecyclerView.
 */
package com.cisco.secureclient.zta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.cisco.secureclient.zta.R;

public final class FragmentConfigurationListBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView list;

  private FragmentConfigurationListBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConfigurationListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConfigurationListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_configuration_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConfigurationListBinding bind(@NonNull View rootView) {
    // Without this check, a null root would pass the casts below without error and be stored as
    // both fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    RecyclerView list = (RecyclerView) rootView;

    // list and rootView are the same object, so either reference reaches the one RecyclerView.
    return new FragmentConfigurationListBinding((RecyclerView) rootView, list);
  }
}
