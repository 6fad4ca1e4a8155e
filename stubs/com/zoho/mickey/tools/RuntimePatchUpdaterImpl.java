// Stand-in for the host framework's RuntimePatchUpdaterImpl, in place of the JVM hotswap agent: it reads
// the class files of the fjars in <server home>/fixes and redefines nothing.
package com.zoho.mickey.tools;

import com.adventnet.persistence.internal.AppResources;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class RuntimePatchUpdaterImpl implements RuntimePatchUpdater {
	private static final Logger LOGGER = Logger.getLogger("AutoUpgrade");

	@Override
	public void loadPatches() throws Exception {
		File[] fjars = new File(AppResources.SERVER_HOME, "fixes").listFiles((dir, name) -> name.endsWith(".fjar"));
		for (File fjar : fjars == null ? new File[0] : fjars) {
			try (JarFile jar = new JarFile(fjar)) {
				for (JarEntry entry : Collections.list(jar.entries())) {
					if (!entry.getName().endsWith(".class")) {
						continue;
					}
					byte[] header = new byte[4];
					try (InputStream in = jar.getInputStream(entry)) {
						if (IOUtils.read(in, header) < 4 || ByteBuffer.wrap(header).getInt() != 0xCAFEBABE) {
							throw new Exception("not a class file: " + entry.getName() + " in " + fjar);
						}
					}
					LOGGER.log(Level.INFO, "loaded {0} from {1}", new Object[] {entry.getName(), fjar});
				}
			}
		}
	}

	@Override
	public void loadOriginalClasses(String[] classFiles) {
		for (String classFile : classFiles) {
			LOGGER.log(Level.INFO, "reverting to {0}, exists: {1}", new Object[] {classFile, new File(classFile).exists()});
		}
	}
}
