/*
 * Binds the fragment_enrollment layout, a SwipeRefreshLayout root holding four settings cards and
 * four stats tables, to typed fields. inflate builds the tree and passes its root to bind. bind
 * looks up each child by id in a fixed order and wraps each card view in its own
 * ZtaSettingsCardBinding through that class's bind. The first id not found stops the lookups and
 * raises a NullPointerException naming it, so a caller gets either a fully populated binding or
 * none. The refresh field and getRoot() return the same SwipeRefreshLayout.
 */
package com.cisco.secureclient.zta.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cisco.secureclient.zta.R;

public final class FragmentEnrollmentBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  /**
   * Each card field holds a nested binding built from the included card view, not the view itself;
   * the card's inner views are reached through it.
   */
  @NonNull
  public final ZtaSettingsCardBinding alertCard;

  @NonNull
  public final ZtaSettingsCardBinding configSyncCard;

  @NonNull
  public final ZtaSettingsCardBinding configurationCard;

  /**
   * Same object as rootView, because the layout's root is the refresh container itself.
   */
  @NonNull
  public final SwipeRefreshLayout enrollmentRefresh;

  @NonNull
  public final TableLayout tlCertificateStats;

  @NonNull
  public final TableLayout tlConfigSyncStats;

  @NonNull
  public final TableLayout tlCumulativeStats;

  @NonNull
  public final TableLayout tlGeneralStats;

  @NonNull
  public final ZtaSettingsCardBinding unenrollCard;

  private FragmentEnrollmentBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull ZtaSettingsCardBinding alertCard, @NonNull ZtaSettingsCardBinding configSyncCard,
      @NonNull ZtaSettingsCardBinding configurationCard,
      @NonNull SwipeRefreshLayout enrollmentRefresh, @NonNull TableLayout tlCertificateStats,
      @NonNull TableLayout tlConfigSyncStats, @NonNull TableLayout tlCumulativeStats,
      @NonNull TableLayout tlGeneralStats, @NonNull ZtaSettingsCardBinding unenrollCard) {
    this.rootView = rootView;
    this.alertCard = alertCard;
    this.configSyncCard = configSyncCard;
    this.configurationCard = configurationCard;
    this.enrollmentRefresh = enrollmentRefresh;
    this.tlCertificateStats = tlCertificateStats;
    this.tlConfigSyncStats = tlConfigSyncStats;
    this.tlCumulativeStats = tlCumulativeStats;
    this.tlGeneralStats = tlGeneralStats;
    this.unenrollCard = unenrollCard;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEnrollmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEnrollmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind always receives the layout root; attachToParent true with a null
    // parent throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_enrollment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEnrollmentBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id set for the error below.
    int id;
    missingId: {
      id = R.id.alert_card;
      View alertCard = ViewBindings.findChildViewById(rootView, id);
      if (alertCard == null) {
        break missingId;
      }
      // The nested binding is created as soon as its card is found, before any later id is
      // checked.
      ZtaSettingsCardBinding binding_alertCard = ZtaSettingsCardBinding.bind(alertCard);

      id = R.id.config_sync_card;
      View configSyncCard = ViewBindings.findChildViewById(rootView, id);
      if (configSyncCard == null) {
        break missingId;
      }
      ZtaSettingsCardBinding binding_configSyncCard = ZtaSettingsCardBinding.bind(configSyncCard);

      id = R.id.configuration_card;
      View configurationCard = ViewBindings.findChildViewById(rootView, id);
      if (configurationCard == null) {
        break missingId;
      }
      ZtaSettingsCardBinding binding_configurationCard = ZtaSettingsCardBinding.bind(configurationCard);

      // Not looked up by id, since the root itself is the refresh layout; this cast throws
      // ClassCastException if the layout's root type changes.
      SwipeRefreshLayout enrollmentRefresh = (SwipeRefreshLayout) rootView;

      // The tables, like the cards, are searched for below the root rather than only among its
      // direct children.
      id = R.id.tl_certificate_stats;
      TableLayout tlCertificateStats = ViewBindings.findChildViewById(rootView, id);
      if (tlCertificateStats == null) {
        break missingId;
      }

      id = R.id.tl_config_sync_stats;
      TableLayout tlConfigSyncStats = ViewBindings.findChildViewById(rootView, id);
      if (tlConfigSyncStats == null) {
        break missingId;
      }

      id = R.id.tl_cumulative_stats;
      TableLayout tlCumulativeStats = ViewBindings.findChildViewById(rootView, id);
      if (tlCumulativeStats == null) {
        break missingId;
      }

      id = R.id.tl_general_stats;
      TableLayout tlGeneralStats = ViewBindings.findChildViewById(rootView, id);
      if (tlGeneralStats == null) {
        break missingId;
      }

      id = R.id.unenroll_card;
      View unenrollCard = ViewBindings.findChildViewById(rootView, id);
      if (unenrollCard == null) {
        break missingId;
      }
      ZtaSettingsCardBinding binding_unenrollCard = ZtaSettingsCardBinding.bind(unenrollCard);

      return new FragmentEnrollmentBinding((SwipeRefreshLayout) rootView, binding_alertCard,
          binding_configSyncCard, binding_configurationCard, enrollmentRefresh, tlCertificateStats,
          tlConfigSyncStats, tlCumulativeStats, tlGeneralStats, binding_unenrollCard);
    }
    // Example: if tl_cumulative_stats is absent, id holds that value at the break, so the message
    // names tl_cumulative_stats even though the earlier cards and tables were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
