/*
 * Gives callers the RoboSpice SpiceManager that an activity provides.
 */
package fr.zenrevan.chorus.interfaces;

import com.octo.android.robospice.SpiceManager;

public interface IRobospiceActivity {

    SpiceManager getSpiceManager();
}
