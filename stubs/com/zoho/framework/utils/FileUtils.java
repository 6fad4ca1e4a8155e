// Stand-in for the host framework's FileUtils, handing on to commons-io.
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {
	public static boolean deleteFile(File file) {
		return org.apache.commons.io.FileUtils.deleteQuietly(file);
	}

	public static boolean deleteDir(String dir) {
		return org.apache.commons.io.FileUtils.deleteQuietly(new File(dir));
	}

	public static void copyWithNativeCommand(File file, File dir) throws IOException {
		org.apache.commons.io.FileUtils.copyFileToDirectory(file, dir);
	}
}
