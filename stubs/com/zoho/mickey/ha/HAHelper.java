// Stand-in for the host framework's HAHelper: HA is on when the system property ha.enabled (or, for the
// database, db.ha.enabled) is true.
package com.zoho.mickey.ha;

public class HAHelper {
	public static boolean isHAEnabled() {
		return Boolean.getBoolean("ha.enabled");
	}

	public static boolean isDataBaseHAEnabled() {
		return Boolean.getBoolean("db.ha.enabled");
	}
}
