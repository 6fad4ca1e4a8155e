package com.zoho.autoupgrade;

import com.adventnet.tools.update.util.JarFileUtil;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.tools.RuntimePatchUpdater;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HotswapInstaller to apply the fjars of a ppm at runtime and revert the hotswapped classes if loading fails
 */
public class HotswapInstaller {

	private final String home_dir;
	private final File ppmFile;
	
	private static final Logger LOGGER = Logger.getLogger("AutoUpgrade");
	
	public HotswapInstaller(String home_dir,File ppmFile) {
		this.home_dir = home_dir;
		this.ppmFile = ppmFile;
	}
	
	/**
	 * Removes the whole patchtemp tree, including the extracted and renamed jars.
	 */
	protected void cleanup() {
		LOGGER.log(Level.INFO, "cleaning up the temp directories");
		FileUtils.deleteDir(home_dir + File.separator + "patchtemp");
	}
	
	/**
	 * The order matters. Jars are extracted and renamed into fixes, and the class list is
	 * collected before any patch is loaded, so a failed load knows which classes to revert.
	 */
	protected void applyHotswap() throws Exception{
		
		extractUjarFile(ppmFile, Paths.get(home_dir, "patchtemp", "jarpatch"));
		File fjarFileLoc = Paths.get(home_dir, "patchtemp", "jarpatch", "lib").toFile();
		replaceFjars(fjarFileLoc);
		List<String> hotswapClassFiles = getClassFilesFromFjars(fjarFileLoc);
		// The updater class can be set through patchUpdater.runtimePatchUpdaterClass. It is loaded
		// through the context class loader and needs a public no-argument constructor.
		@SuppressWarnings("unchecked")
		Class<? extends RuntimePatchUpdater> runtimePatchUpdaterClass = (Class<? extends RuntimePatchUpdater>) Thread
				.currentThread().getContextClassLoader().loadClass(Configuration.getString("patchUpdater.runtimePatchUpdaterClass",
						"com.zoho.mickey.tools.RuntimePatchUpdaterImpl"));
		RuntimePatchUpdater runtimePatchUpdaterInstance = runtimePatchUpdaterClass.newInstance();

		try {
			runtimePatchUpdaterInstance.loadPatches();
			LOGGER.log(Level.INFO, "fjars hotswapped ");
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error occurred when loading fjars using java Hotswap Agent", e);
			LOGGER.log(Level.WARNING, "Going to revert Hotswapped classes :{0}", hotswapClassFiles);
			// Restores the originals and then rethrows so the caller still sees the failure. An
			// entry "com/a/B.class" maps to fixes/original/com/a/B.class under the home directory.
			runtimePatchUpdaterInstance.loadOriginalClasses(hotswapClassFiles.isEmpty() ? new String[] {}: hotswapClassFiles.toArray(new String[]{}));
			throw e;
		}
	}
	
	/**
	 * Get the path of all class files packaged inside fjars
	 * 
	 * @param fjarFilePath The directory where fjars are placed
	 * @return List of class file path
	 */
	private List<String> getClassFilesFromFjars(File fjarFilePath) {
		List<String> classFileList = new ArrayList<>();
		for (File fjarFile : fjarFilePath.listFiles()) {
			// Only .fjar files count. This runs after replaceFjars has renamed every .ujar.
			if (fjarFile.toString().endsWith(".fjar")) {
				try (JarFile jarFile = new JarFile(fjarFile);) {
					Enumeration<? extends JarEntry> jarEntry = jarFile.entries();
					while (jarEntry.hasMoreElements()) {
						JarEntry je = jarEntry.nextElement();
						if (je.getName().endsWith(".class")) {
							classFileList.add(home_dir + File.separator + "fixes" + File.separator + "original" + File.separator
									+ je.getName().replace("/", File.separator));
						}

					}
				}
				catch (IOException e) {
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
			}

		}
		return classFileList;
	}
	
	/**
	 * Replace fjars with only fjar files. This method will convert all ujars into fjars
	 * 
	 * @param fileToReplace The directory where fjars are extracted
	 */
	private void replaceFjars(File fileToReplace) {
		if(fileToReplace.exists()) {
			File fixesFile = new File(home_dir + File.separator + "fixes");
			if(!fixesFile.exists()) {
				fixesFile.mkdir();
			}
			for (File file : Objects.requireNonNull(fileToReplace.listFiles())) {
				try {
					// Files.move is called without a replace option, so an existing .fjar of the
					// same name makes it fail. That file is logged and skipped.
					Path path = Files.move(file.toPath(), new File(file.getPath().replace(".ujar", ".fjar")).toPath());
					FileUtils.copyWithNativeCommand(path.toFile(), fixesFile);
				}
				catch (IOException e) {
					LOGGER.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		}
		else {
			LOGGER.log(Level.WARNING, "Unable to find the file path {0}", fileToReplace.toString());
		}
	}
	
	/**
	 * Extracts the ujar files from the ppm and places in the specified temp dir
	 * 
	 * @param jarFilePath The ppm path
	 * @param destDir The dir where ujars will be extracted
	 */
	private static void extractUjarFile(File jarFilePath,Path destDir) {
		// Extraction errors are logged and rethrown, so applyHotswap stops before any jar is
		// replaced.
		ArrayList<String> filesList = new ArrayList<>();
		try (JarFile jarFile = new JarFile(jarFilePath)) {
			Enumeration<? extends JarEntry> jarentry = jarFile.entries();
			while (jarentry.hasMoreElements()) {
				JarEntry je = jarentry.nextElement();
				if(je.getName().endsWith(".ujar")) {
					filesList.add(je.getName());
				}
				JarFileUtil.extractJarFile(String.valueOf(jarFilePath), filesList, destDir.toFile());
			}
		
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new AutoUpgradeException(e);
		}
	}
}
