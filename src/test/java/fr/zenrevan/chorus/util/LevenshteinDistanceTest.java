package fr.zenrevan.chorus.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The distance that the parking search ranks places by (ParkingSearchAdapter). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // needs none of App's start
public class LevenshteinDistanceTest {

    @Test
    public void countsInsertionsDeletionsAndReplacements() {
        assertEquals(0, LevenshteinDistance.computeLevenshteinDistance("", ""));
        assertEquals(7, LevenshteinDistance.computeLevenshteinDistance("aaapppp", ""));
        assertEquals(1, LevenshteinDistance.computeLevenshteinDistance("frog", "fog"));
        assertEquals(7, LevenshteinDistance.computeLevenshteinDistance("elephant", "hippo"));
        assertEquals(8, LevenshteinDistance.computeLevenshteinDistance("hippo", "zzzzzzzz"));
        // a parking place typed without its level letter is one step from the place
        assertEquals(1, LevenshteinDistance.computeLevenshteinDistance("12", "a12"));
    }
}
