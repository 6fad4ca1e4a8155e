// Stand-in for the host framework's AppResources: the server home, from the system property server.home.
package com.adventnet.persistence.internal;

public class AppResources {
	public static String SERVER_HOME = System.getProperty("server.home");
}
