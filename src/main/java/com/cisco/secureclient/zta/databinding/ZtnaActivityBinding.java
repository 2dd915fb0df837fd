/*
 * Binds the ztna_activity layout to typed fields: a CoordinatorLayout root with a list, a command
 * input field, a start button, a drag handle and a start_client_sheet frame. inflate creates the
 * tree and passes it to bind. bind checks five child ids in order and builds the binding only when
 * all of them resolve, so each field is non-null afterwards.
 */
package com.cisco.secureclient.zta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.secureclient.zta.R;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

public final class ZtnaActivityBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton bStart;

  /**
   * Uses the same drag_handle id as the user description binding; each binding looks it up only
   * within its own root.
   */
  @NonNull
  public final BottomSheetDragHandleView dragHandle;

  @NonNull
  public final FrameLayout startClientSheet;

  @NonNull
  public final TextInputLayout tiCmd;

  @NonNull
  public final ListView ztnaActivityList;

  private ZtnaActivityBinding(@NonNull CoordinatorLayout rootView, @NonNull MaterialButton bStart,
      @NonNull BottomSheetDragHandleView dragHandle, @NonNull FrameLayout startClientSheet,
      @NonNull TextInputLayout tiCmd, @NonNull ListView ztnaActivityList) {
    this.rootView = rootView;
    this.bStart = bStart;
    this.dragHandle = dragHandle;
    this.startClientSheet = startClientSheet;
    this.tiCmd = tiCmd;
    this.ztnaActivityList = ztnaActivityList;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ZtnaActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and does not attach, so the caller must place getRoot into a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ZtnaActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the layout root as the returned view. With true, inflate would return the
    // parent, and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.ztna_activity, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and then parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ZtnaActivityBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is assigned before each lookup, so on a break it identifies the first view, in this
    // order, that was not found.
    missingId: {
      id = R.id.b_start;
      MaterialButton bStart = ViewBindings.findChildViewById(rootView, id);
      if (bStart == null) {
        break missingId;
      }

      id = R.id.drag_handle;
      BottomSheetDragHandleView dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.start_client_sheet;
      FrameLayout startClientSheet = ViewBindings.findChildViewById(rootView, id);
      if (startClientSheet == null) {
        break missingId;
      }

      id = R.id.ti_cmd;
      TextInputLayout tiCmd = ViewBindings.findChildViewById(rootView, id);
      if (tiCmd == null) {
        break missingId;
      }

      id = R.id.ztna_activity_list;
      ListView ztnaActivityList = ViewBindings.findChildViewById(rootView, id);
      if (ztnaActivityList == null) {
        break missingId;
      }

      // A root that is not a CoordinatorLayout fails here with ClassCastException, even when all
      // five children exist.
      return new ZtnaActivityBinding((CoordinatorLayout) rootView, bStart, dragHandle,
          startClientSheet, tiCmd, ztnaActivityList);
    }
    // Example: a layout without ti_cmd breaks out after the first three lookups succeed, and the
    // message names ti_cmd's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
