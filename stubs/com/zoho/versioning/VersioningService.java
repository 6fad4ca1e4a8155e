// Stand-in for the host framework's VersioningService: the installed versions are in
// <server home>/conf/versions.properties, one component a line (name=version).
package com.zoho.versioning;

import com.adventnet.persistence.PersistenceInitializer;

public class VersioningService {
	private static final VersioningService INSTANCE = new VersioningService();

	public static VersioningService getInstance() {
		return INSTANCE;
	}

	public Component getComponent(String name) {
		return new Component(PersistenceInitializer.getConfigurationProps("versions").getProperty(name));
	}
}
