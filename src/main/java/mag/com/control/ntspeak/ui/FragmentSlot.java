/*
 * A plain holder with public, mutable fields, set here only by its constructor.
 */
package mag.com.control.ntspeak.ui;

import android.app.Fragment;

/**
 * One page of MainActivity: its number in the page numbering and the fragment that shows it.
 */
public class FragmentSlot {

    public int index;
    public Fragment fragment;

    public FragmentSlot(int index, Fragment fragment) {
        this.index = index;
        this.fragment = fragment;
    }
}
