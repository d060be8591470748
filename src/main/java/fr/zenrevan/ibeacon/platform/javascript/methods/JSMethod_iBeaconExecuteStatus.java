/*
 * Turns a RSiBeaconManager.ExecuteStatus into the lowercase word that scripts see through
 * iBeaconExecuteStatus, which takes no arguments. JSMethod_forward builds one just to get the same
 * word for its broadcast.
 */
package fr.zenrevan.ibeacon.platform.javascript.methods;

import fr.zenrevan.ibeacon.platform.service.RSiBeaconManager;

/**
 * This class exposes the current execute status to JS scripts.
 *
 */
public class JSMethod_iBeaconExecuteStatus extends JSMethod_xxx {

    /**
     * @see fr.zenrevan.ibeacon.platform.service.RSiBeaconManager.ExecuteStatus
     */
    private RSiBeaconManager.ExecuteStatus status = RSiBeaconManager.ExecuteStatus.UNKNOWN;

    // -- CTOR

    public JSMethod_iBeaconExecuteStatus(RSiBeaconManager.ExecuteStatus exeStatus) throws Exception {
        super();
        status = exeStatus;
    }

    public String iBeaconExecuteStatus() {
        // UNKNOWN and any constant not listed share the default branch; EXIT_FORCED, for example,
        // gives "exitforced".
        switch (status) {
            case RANGING:
                return "range";
            case EXIT:
                return "exit";
            case EXIT_FORCED:
                return "exitforced";
            case UNKNOWN:
            default:
                return "unknown";
        }
    }

    /**
     * One name pair, matched with the single empty parameter array.
     */
    @Override
    public String[] getMethodName() {
        return new String[] {"iBeaconExecuteStatus", "iBeaconExecuteStatus"};
    }

    @Override
    public Class<?>[][] getParamaters() {
        return new Class<?>[][] {new Class<?>[0],};
    }

}
