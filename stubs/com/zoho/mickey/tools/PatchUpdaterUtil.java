// Stand-in for the host framework's PatchUpdaterUtil: a ppm is hotswappable when it holds only .ujar files.
package com.zoho.mickey.tools;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

public class PatchUpdaterUtil {
	/**
	 * True when the ppm holds at least one .ujar and no other file outside META-INF/.
	 */
	public static boolean isHotswappable(File ppm) throws IOException {
		try (JarFile jar = new JarFile(ppm)) {
			List<String> files = Collections.list(jar.entries()).stream()
					.filter(entry -> !entry.isDirectory() && !entry.getName().startsWith("META-INF/"))
					.map(JarEntry::getName)
					.collect(Collectors.toList());
			return !files.isEmpty() && files.stream().allMatch(name -> name.endsWith(".ujar"));
		}
	}
}
