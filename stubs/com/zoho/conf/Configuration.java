// Stand-in for the host framework's Configuration: a setting is the system property of that name.
package com.zoho.conf;

public class Configuration {
	public static String getString(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
