/*
 * A host contract for swapping in a given support fragment as the displayed fragment.
 */
package fr.zenrevan.chorus.interfaces;

import android.support.v4.app.Fragment;

public interface IFragmentHost {

    void replaceFragment(Fragment f);
}
