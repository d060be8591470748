/*
 * Holds the app's package-qualified C2D_MESSAGE permission name as a string constant.
 */
package fr.zenrevan.chorus;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "fr.zenrevan.chorus.valdeurope.permission.C2D_MESSAGE";
	}
}
