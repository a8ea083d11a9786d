/*
 * Holds the push message permission name as a constant string.
 */
package za.co.cyrezo.android.financials;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="za.co.cyrezo.android.financials.permission.C2D_MESSAGE";
	}
}
