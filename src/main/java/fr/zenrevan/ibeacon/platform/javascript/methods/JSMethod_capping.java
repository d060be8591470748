/*
 * Keeps per-campaign and global print counters and last-print timestamps in the shared area, so
 * campaign scripts can limit how often they display. print updates a campaign's pair of keys and
 * then the global pair. nbPrint and delayLastPrint read one pair back, and use the global keys
 * when the campaign id is null. The underscore variants convert their JS string argument before
 * delegating, and every path throws when no shared area was given.
 */
package fr.zenrevan.ibeacon.platform.javascript.methods;

import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconSharedArea;
import fr.zenrevan.ibeacon.platform.utils.Logger;

/**
 * This class easies the JS pipe and the sharedArea.
 *
 */
public class JSMethod_capping extends JSMethod_xxx {

    private static final String TAG = "JSCapping";

    private static final Logger logger = Logger.getInstance();

    /**
     * Holds every counter and timestamp; when it is null, each read or write throws.
     */
    private IRSiBeaconSharedArea sharedArea = null;

    public JSMethod_capping(IRSiBeaconSharedArea sharedArea) {
        super();
        this.sharedArea = sharedArea;
    }

    /**
     * Returns the stored count, or 0 when the key is absent or holds a non-Number value; a stored
     * Long such as 3L gives 3.
     */
    public int nbPrint(String campaignId) throws Exception {
        if (sharedArea == null) {
            throw new Exception("SharedArea is not available");
        }
        String key = null;
        if (campaignId != null) {
            key = "_internalCAP_NB_" + campaignId;
        }
        else {
            key = "_internalCAPALL_NB";
        }

        Object nb = sharedArea.RSiBeacon_sharedAreaReadValue(key);
        if (nb == null) {
            return 0;
        }
        int result = 0;
        try {
            result = ((Number)nb).intValue();
        } catch (Exception ex) {
            result = 0;
        }
        return result;
    }

    public int _nbPrint(String campaignId) throws Exception {
        return nbPrint(convertFromJSString(campaignId));
    }

    /**
     * Returns whole seconds since the last print, truncated: a stored 1000000 ms with now at
     * 1090500 ms gives 90500 / 1000 = 90. Returns -1 when nothing is stored or the value is not a
     * Long.
     */
    public int delayLastPrint(String campaignId) throws Exception {
        if (sharedArea == null) {
            throw new Exception("SharedArea is not available");
        }
        String key = null;
        if (campaignId != null) {
            key = "_internalCAP_DT_" + campaignId;
        }
        else {
            key = "_internalCAPALL_DT";
        }
        Object nb = sharedArea.RSiBeacon_sharedAreaReadValue(key);
        if (nb == null) {
            return -1;
        }
        long result;
        try {
            long now = System.currentTimeMillis();
            // The cast succeeds only on a Long, which is what internal_print stores from
            // currentTimeMillis; any other type falls to the catch and -1 is returned.
            result = (Long)nb;
            int delta = (int)((now - result) / 1000);
            logger.d(TAG, "Get lastprint for " + key + " = " + result + ", now is = " + now + ", delta = "
                + delta);
            return delta;
        } catch (Exception ex) {
            // -- stored value is not a timestamp
        }
        return -1;
    }

    private int _delayLastPrint(String campaignId) throws Exception {
        return delayLastPrint(convertFromJSString(campaignId));
    }

    /**
     * A campaign id is required, so the null (global) branch of internal_print is reached only
     * through the second call here, which keeps the campaign and global tallies in step.
     */
    public void print(String campaignId) throws Exception {
        if (campaignId == null) {
            throw new Exception("CampaignId is mandatory");
        }
        internal_print(campaignId);
        internal_print(null);
    }

    private void _print(String campaignId) throws Exception {
        print(convertFromJSString(campaignId));
    }

    private void internal_print(String campaignId) throws Exception {
        if (sharedArea == null) {
            throw new Exception("SharedArea is not available");
        }
        String keyNB = null;
        String keyDT = null;
        if (campaignId != null) {
            keyNB = "_internalCAP_NB_" + campaignId;
            keyDT = "_internalCAP_DT_" + campaignId;
        }
        else {
            keyNB = "_internalCAPALL_NB";
            keyDT = "_internalCAPALL_DT";
        }
        // -- store dt
        long now = System.currentTimeMillis();
        logger.d(TAG, "Store lastprint for " + keyDT + " = " + now);
        sharedArea.RSiBeacon_sharedAreaWriteValue(keyDT, now);
        // -- update number
        Object nb = sharedArea.RSiBeacon_sharedAreaReadValue(keyNB);
        // A missing or non-numeric count restarts at 0, so the first print stores 1.
        int result = 0;
        if (nb != null) {
            try {
                result = ((Number)nb).intValue();
            } catch (Exception ex) {}
        }
        sharedArea.RSiBeacon_sharedAreaWriteValue(keyNB, ++result);
    }

    /**
     * Names come in pairs, and each pair lines up by position with one parameter-type array in
     * getParamaters.
     */
    @Override
    public String[] getMethodName() {
        return new String[] {"_nbPrint", "nbPrint", "_delayLastPrint", "delayLastPrint", "_print", "print"};
    }

    @Override
    public Class<?>[][] getParamaters() {
        return new Class<?>[][] {new Class<?>[] {String.class}, new Class<?>[] {String.class},
            new Class<?>[] {String.class},};
    }

}
