/*
 * Binds the fragment_configuration layout to typed fields. inflate builds the view tree from the
 * layout resource, adds it to a parent if asked, and hands the root to bind. bind finds the single
 * RecyclerView child by id and wraps the root and that child in an immutable holder. When the
 * child is missing, bind throws a NullPointerException naming its id instead of returning a
 * partial binding.
 */
package com.cisco.secureclient.zta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.secureclient.zta.R;

public final class FragmentConfigurationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvConfiguration;

  private FragmentConfigurationBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rvConfiguration) {
    this.rootView = rootView;
    this.rvConfiguration = rvConfiguration;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentConfigurationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConfigurationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false so the call returns this layout's own root rather than the
    // parent, which is what bind expects; attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_configuration, parent, false);
    if (attachToParent) {
      // parent is marked nullable, so passing attachToParent true with a null parent throws a
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConfigurationBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set for the error below.
    int id;
    missingId: {
      id = R.id.rv_configuration;
      RecyclerView rvConfiguration = ViewBindings.findChildViewById(rootView, id);
      if (rvConfiguration == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException.
      return new FragmentConfigurationBinding((LinearLayout) rootView, rvConfiguration);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
