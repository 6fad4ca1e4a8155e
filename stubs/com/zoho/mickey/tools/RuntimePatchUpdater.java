// Stand-in for the host framework's RuntimePatchUpdater: loads the fjars of fixes/ into the running JVM.
package com.zoho.mickey.tools;

public interface RuntimePatchUpdater {
	void loadPatches() throws Exception;

	void loadOriginalClasses(String[] classFiles) throws Exception;
}
