// Stand-in for the host framework's versioning Component: compares dotted versions and gives the
// installed version from <server home>/conf/versions.properties.
package com.zoho.versioning;

import java.util.Comparator;

public class Component implements Comparator<String> {
	private final String version;

	Component(String version) {
		this.version = version;
	}

	public String version() {
		return version;
	}

	/**
	 * Number by number: 1.2.10 comes after 1.2.9, and a missing part counts as 0.
	 */
	@Override
	public int compare(String first, String second) {
		String[] firstParts = first.split("\\.");
		String[] secondParts = second.split("\\.");
		for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
			long firstPart = i < firstParts.length ? Long.parseLong(firstParts[i]) : 0;
			long secondPart = i < secondParts.length ? Long.parseLong(secondParts[i]) : 0;
			if (firstPart != secondPart) {
				return Long.compare(firstPart, secondPart);
			}
		}
		return 0;
	}
}
