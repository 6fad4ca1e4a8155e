// Stand-in for the host Update Manager's PatchesCompatibilityVerifier: what it asks of a ppm at install time.
package com.adventnet.tools.update.installer;

import java.nio.file.Path;
import java.util.List;

public interface PatchesCompatibilityVerifier {
	String getPatchThumbPrint(Path ppmPath);

	boolean isHotSwappablePatch(Path ppmPath);

	void verifyPatch(Path ppmPath);

	List<String> getPatchesOrdered(Path ppmPath, List<String> patchList);
}
