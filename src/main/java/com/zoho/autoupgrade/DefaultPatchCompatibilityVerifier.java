package com.zoho.autoupgrade;

import com.adventnet.tools.update.installer.PatchesCompatibilityVerifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * This PatchesCompatibilityVerifier class serves the purpose of an entity PatchesCompatibilityVerifier providing the following,
 * <ul>
 * 		<li>getting to know the thumbprint of the ppm patch</li>
 * 		<li>determine whether the specified ppm is hotswappable</li>
 * 		<li>verify the checksum of the specified ppm patch</li>
 * 		<li>order the patches as listed in the stored patch info.</li>
 * </ul>
 */
public class DefaultPatchCompatibilityVerifier implements PatchesCompatibilityVerifier {
	/**
	 * Static, so one list is shared by all instances. It is loaded from patches.au only while
	 * empty, so later changes to that file are not seen once it is filled.
	 */
	private static List<PatchInfo> patchInfoList = new ArrayList<>();
	private static final Logger LOGGER = Logger.getLogger("AutoUpgrade");
	
	private String getFileName(Path ppmPath) {
		// Keeps the text after the last separator: "/srv/patches/a.ppm" gives "a.ppm". With no
		// separator, -1 + 1 = 0 keeps the whole string.
		int lastIndex = ppmPath.toString().lastIndexOf(File.separator)+1;
		return ppmPath.toString().substring(lastIndex);
	}
	
	private PatchInfo getPatchInfo(String fileName) {
		PatchInfo patchInfo = patchInfoList.stream().filter(patch -> patch.getFileName().equals(fileName)).findFirst().orElse(null);
		if ( patchInfo != null ) {
			return patchInfo;
		}
		
		throw new AutoUpgradeException(AutoUpgradeException.NO_ENTRY_FOUND_FOR_FILENAME, "No entry found for the filename ".concat(fileName));
	}
	
	/**
	 * Returns the signer thumbprint stored in the patch info for the specified ppm.
	 */
	@Override
	public String getPatchThumbPrint(Path ppmPath) {
		try {
			// A patches.au that cannot be read throws AutoUpgradeException. If the list stays
			// empty, getPatchInfo then throws NO_ENTRY_FOUND_FOR_FILENAME.
			loadPatchInfo(ppmPath.getParent().toFile().getCanonicalPath());
		} catch (IOException e1) {
			LOGGER.log(Level.SEVERE, e1.getMessage(), e1);
		}
		String fileName = getFileName(ppmPath);
		PatchInfo patchInfo = getPatchInfo(fileName);
		return patchInfo.getSignerThumbprint();
	}
	
	private void loadPatchInfo(String patchesFolderPath) {
		if ( patchInfoList.isEmpty() ) {
			File file = new File(patchesFolderPath+File.separator+"patches.au");
			try {
				patchInfoList = AutoUpgradeUtil.readPatchMetaInfo(file);
			} catch (ClassNotFoundException | IOException e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				throw new AutoUpgradeException(e);
			}
		}
	}
	
	@Override
	public boolean isHotSwappablePatch(Path ppmPath) {
		// This method does not load the list itself, so it relies on an earlier call having filled
		// it.
		String fileName = getFileName(ppmPath);
		PatchInfo patchInfo = getPatchInfo(fileName);
		return patchInfo.isHotswapped();
	}

	@Override
	public void verifyPatch(Path ppmPath) {
		try {
			loadPatchInfo(ppmPath.getParent().toFile().getCanonicalPath());
		} catch (IOException e1) {
			LOGGER.log(Level.SEVERE, e1.getMessage(), e1);
		}
		String fileName = getFileName(ppmPath);
		PatchInfo patchInfo = getPatchInfo(fileName);
		
		File file = ppmPath.toFile();
		String fileCheckSum;
		try {
			fileCheckSum = AutoUpgradeUtil.getSHA512Checksum(file);
		}
		catch (IOException e) {
			throw new AutoUpgradeException(AutoUpgradeException.CHECKSUM_VALIDATION_FAILED, "checksum validation failed for the patch : "+file.getName());
		}
		if(fileCheckSum.equals(patchInfo.getCheckSum())) {
			LOGGER.log(Level.INFO, "checksum verified for the patch : "+file.getName());
			return;
		}
		// checksum mismatch: keep the old file aside and download the patch again
		File oldFile = new File(file.toString().concat(".old"));
		// Moving the file aside makes downloadPatches see no file and fetch it again. The retry
		// count of 1 allows a single attempt.
		file.renameTo(oldFile);
		try {
			AutoUpgradeUtil.downloadPatches(Collections.singletonList(patchInfo), 1);
			oldFile.delete();
			fileCheckSum = AutoUpgradeUtil.getSHA512Checksum(file);
			if(!fileCheckSum.equals(patchInfo.getCheckSum())){
				throw new AutoUpgradeException(AutoUpgradeException.CHECKSUM_VALIDATION_FAILED, "checksum validation failed for the patch : "+file.getName());
			}
			LOGGER.log(Level.INFO, "checksum verified for the patch : "+file.getName());
		}
		catch (Exception e) {
			// Any failure in the re-download or in the second check tries to put the earlier file
			// back before reporting the checksum failure.
			oldFile.renameTo(file);
			throw new AutoUpgradeException(AutoUpgradeException.CHECKSUM_VALIDATION_FAILED, "checksum validation failed for the patch : "+file.getName());
		}
	}
	
	@Override
	public List<String> getPatchesOrdered(Path ppmPath, List<String> patchList) {
		try {
			// Unlike the other methods, ppmPath here is the patches folder itself, not a ppm file.
			loadPatchInfo(ppmPath.toFile().getCanonicalPath());
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		// The result follows the patches.au order. Names missing from either list are dropped.
		List<String> patchInfoClonedList = patchInfoList.stream().map(PatchInfo::getFileName).collect(Collectors.toList());
		patchInfoClonedList.retainAll(patchList);
		return patchInfoClonedList;
	}

}
