/*
 * An activity contract to set the drawer lock mode, record the current EditText and ask for the
 * drawer to close.
 */
package fr.zenrevan.chorus.interfaces;

import android.widget.EditText;

public interface NavigationDrawerActivity {

    void setDrawerLockMode(int lockMode);

    void setCurrentEditText(EditText editText);

    void shouldCloseDrawer();
}
