/*
 * Static helpers that run one fragment transaction on an activity's support fragment manager,
 * either swapping the container's page or stacking a new one over it, and send both through a
 * single commit step.
 */
package com.galsaza.view.pagesmsccontent;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class FragTabUtils {

    /** Replaces the page in the container. */
    public static void replaceFragment(FragmentActivity activity, int container, Fragment fragment, boolean addToBackStack) {
        commit(activity.getSupportFragmentManager().beginTransaction().replace(container, fragment), addToBackStack);
    }

    /** Adds the page over the current one. */
    public static void addFragment(FragmentActivity activity, int container, Fragment fragment, boolean addToBackStack) {
        commit(activity.getSupportFragmentManager().beginTransaction().add(container, fragment), addToBackStack);
    }

    /**
     * The null name makes an unnamed back-stack entry that back can pop; commit() runs later, and
     * throws if the activity has already saved its state.
     */
    private static void commit(FragmentTransaction transaction, boolean addToBackStack) {
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
