package fr.zenrevan.chorus.util;

/**
 * <p>An algorithm used to measure the similarity between two text fragments.
 * <a href="http://en.wikipedia.org/wiki/Levenshtein_distance">Wikipedia reference.</a>
 */
public class LevenshteinDistance {

    /**
     * <p>Find the Levenshtein distance between two Strings.</p>
     * <p/>
     * <p>A higher score indicates a greater distance.</p>
     * <p/>
     * <pre>
     * LevenshteinDistance.computeLevenshteinDistance("","")               = 0
     * LevenshteinDistance.computeLevenshteinDistance("","a")              = 1
     * LevenshteinDistance.computeLevenshteinDistance("aaapppp", "")       = 7
     * LevenshteinDistance.computeLevenshteinDistance("frog", "fog")       = 1
     * LevenshteinDistance.computeLevenshteinDistance("fly", "ant")        = 3
     * LevenshteinDistance.computeLevenshteinDistance("elephant", "hippo") = 7
     * LevenshteinDistance.computeLevenshteinDistance("hippo", "elephant") = 7
     * LevenshteinDistance.computeLevenshteinDistance("hippo", "zzzzzzzz") = 8
     * LevenshteinDistance.computeLevenshteinDistance("hello", "hallo")    = 1
     * </pre>
     *
     * @param lhs the first String, must not be null
     * @param rhs the second String, must not be null
     * @return result distance
     */
    public static int computeLevenshteinDistance(CharSequence lhs, CharSequence rhs) {
        // Null arguments throw NullPointerException. Only two rows of lhs.length()+1 ints are
        // kept, so memory grows with lhs alone and time with lhs × rhs. An empty rhs returns
        // lhs.length().
        int len0 = lhs.length() + 1;
        int len1 = rhs.length() + 1;

        // the array of distances
        int[] cost = new int[len0];
        int[] newcost = new int[len0];

        // initial cost of skipping prefix in String lhs
        for (int i = 0; i < len0; i++) cost[i] = i;

        // dynamically computing the array of distances

        // transformation cost for each letter in rhs
        for (int j = 1; j < len1; j++) {
            // initial cost of skipping prefix in String rhs
            newcost[0] = j;

            // transformation cost for each letter in lhs
            for (int i = 1; i < len0; i++) {
                // matching current letters in both strings
                int match = (lhs.charAt(i - 1) == rhs.charAt(j - 1)) ? 0 : 1;

                // computing cost for each transformation
                int cost_replace = cost[i - 1] + match;
                // cost holds the row for the rhs prefix one character shorter, and newcost is the
                // row being filled.
                int cost_insert = cost[i] + 1;
                int cost_delete = newcost[i - 1] + 1;

                // keeping minimum cost
                newcost[i] = Math.min(Math.min(cost_insert, cost_delete), cost_replace);
            }

            // swapping cost/newcost arrays
            int[] swap = cost;
            // After the swap, cost holds the finished row. The old values left in newcost are all
            // overwritten on the next pass, index 0 first. For "frog" and "fog", the last cell
            // ends at 1.
            cost = newcost;
            newcost = swap;
        }

        // the distance is the cost for transforming all letters in both strings
        return cost[len0 - 1];
    }
}
