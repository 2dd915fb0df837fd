package com.cisco.secureclient.zta;

import android.content.RestrictionsManager;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRestrictionsManager;

/**
 * The host's part, played by the tests: what Android does for the app and Robolectric does not.
 */
public final class Host {
    private Host() {}

    /** Android answers an empty Bundle when the app has no managed restrictions; Robolectric answers null. */
    @Implements(RestrictionsManager.class)
    public static class Restrictions extends ShadowRestrictionsManager {
        @Implementation
        @Override
        protected Bundle getApplicationRestrictions() {
            Bundle restrictions = super.getApplicationRestrictions();
            return restrictions == null ? new Bundle() : restrictions;
        }
    }
}
