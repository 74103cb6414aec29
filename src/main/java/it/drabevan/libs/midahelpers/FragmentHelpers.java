/*
 * Replaces the fragment in one shared container with a shared transition, either with or without a
 * back-stack entry. It also pops entries off the back stack.
 */
package it.drabevan.libs.midahelpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentHelpers {
    /**
     * Both fields are static and mutable, so changing them affects every later call from anywhere
     * in the app.
     */
    public static int trans = FragmentTransaction.TRANSIT_FRAGMENT_FADE;
    public static int fragmentPlaceholder = R.id.fragmentPlaceholder;

    public static void changeFragment(FragmentManager fm, Fragment f){
        // Does nothing when either the manager or the fragment is null.
        if (fm!=null && f!=null) {
            fm.beginTransaction()
                    .setTransition(trans)
                    .replace(fragmentPlaceholder, f)
                    .commitAllowingStateLoss();
        }
    }

    public static void changeFragmentWithBack(FragmentManager fm, Fragment f){
        if (fm!=null && f!=null) {
            fm.beginTransaction()
                    .setTransition(trans)
                    .addToBackStack(null)
                    .replace(fragmentPlaceholder, f)
                    .commitAllowingStateLoss();
        }
    }

    public static void swapCurrentFragment(FragmentManager fm, Fragment f){
        if (fm!=null) {
            // The top entry is popped synchronously before the new fragment is pushed, so the new
            // fragment takes the place of the current one and the stack does not grow.
            fm.popBackStackImmediate();
            FragmentHelpers.changeFragmentWithBack(fm, f);
        }
    }

    public static void clearBackStack(FragmentManager fm){
        if (fm!=null)
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
