// Stand-in for the host framework's FOS: failover is on when the system property fos.enabled is true.
package com.adventnet.persistence.fos;

public class FOS {
	public static boolean isEnabled() {
		return Boolean.getBoolean("fos.enabled");
	}
}
