/*
 * Holds one static reset method whose body does nothing.
 */
package fr.zenrevan.ibeacon.platform.model;

public class RSiBeaconDiagnostic {

	public static void resetLocalDefault () {
	}
	
}
