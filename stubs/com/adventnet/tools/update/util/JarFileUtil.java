// Stand-in for the host Update Manager's JarFileUtil: extracts named entries of a jar.
package com.adventnet.tools.update.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.jar.JarFile;

public class JarFileUtil {
	/**
	 * Writes each named entry under dest at its path in the jar, replacing what is there.
	 */
	public static void extractJarFile(String jar, List<String> entries, File dest) throws IOException {
		try (JarFile jarFile = new JarFile(jar)) {
			for (String entry : entries) {
				File target = new File(dest, entry);
				target.getParentFile().mkdirs();
				try (InputStream in = jarFile.getInputStream(jarFile.getJarEntry(entry))) {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
