package fr.zenrevan.ibeacon.platform.utils;

import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2Logger;

/**
 * The beacon platform's logger, also handed to AltBeacon through LogManager.setLogger. It is the
 * same logger as RSiBeaconV2Logger (same API, same enabled flag) under the platform's name.
 */
public class Logger extends RSiBeaconV2Logger {

	private static final Logger mInstance = new Logger();

	public static Logger getInstance() {
		return mInstance;
	}
}
