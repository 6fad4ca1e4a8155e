// Stand-in for the host framework's PersistenceInitializer: reads <server home>/conf/<name>.properties.
package com.adventnet.persistence;

import com.adventnet.persistence.internal.AppResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class PersistenceInitializer {
	public static Properties getConfigurationProps(String name) {
		Properties props = new Properties();
		File file = new File(AppResources.SERVER_HOME + File.separator + "conf" + File.separator + name + ".properties");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return props;
	}
}
