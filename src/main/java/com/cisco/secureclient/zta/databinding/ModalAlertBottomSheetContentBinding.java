/*
 * Binds the modal_alert_bottom_sheet_content layout, a NestedScrollView root holding a
 * bottom-sheet drag handle and an alert list, to typed fields. inflate builds the tree and passes
 * its root to bind. bind finds the handle, then the list, by id; if either is missing, a
 * NullPointerException names the first absent id. The root and both children end up in final
 * fields of an immutable holder.
 */
package com.cisco.secureclient.zta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.secureclient.zta.R;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;

public final class ModalAlertBottomSheetContentBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * A Material bottom-sheet view; bind fails with ClassCastException if the view found at
   * drag_handle is some other type.
   */
  @NonNull
  public final BottomSheetDragHandleView dragHandle;

  @NonNull
  public final RecyclerView rvAlertList;

  private ModalAlertBottomSheetContentBinding(@NonNull NestedScrollView rootView,
      @NonNull BottomSheetDragHandleView dragHandle, @NonNull RecyclerView rvAlertList) {
    this.rootView = rootView;
    this.dragHandle = dragHandle;
    this.rvAlertList = rvAlertList;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ModalAlertBottomSheetContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ModalAlertBottomSheetContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so bind gets this layout's scroll view root; attaching to parent
    // is done below and needs a non-null parent.
    View root = inflater.inflate(R.layout.modal_alert_bottom_sheet_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ModalAlertBottomSheetContentBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set for the error below.
    int id;
    missingId: {
      id = R.id.drag_handle;
      BottomSheetDragHandleView dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.rv_alert_list;
      RecyclerView rvAlertList = ViewBindings.findChildViewById(rootView, id);
      if (rvAlertList == null) {
        break missingId;
      }

      return new ModalAlertBottomSheetContentBinding((NestedScrollView) rootView, dragHandle,
          rvAlertList);
    }
    // Example: with drag_handle present and rv_alert_list absent, id still holds rv_alert_list
    // here, so the message names the list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
