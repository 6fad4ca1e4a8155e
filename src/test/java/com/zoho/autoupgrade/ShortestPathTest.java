/*
 * Checks ShortestPath on hand-made PatchInfo lists, with the Product component taken after a fresh
 * TestHome is created, so versions compare by number.
 */
package com.zoho.autoupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.versioning.Component;
import com.zoho.versioning.VersioningService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ShortestPathTest {
	private static PatchInfo patch(String baseVersion, String patchVersion) {
		// Only the versions vary; the other fields are fixed and the validity is null.
		return new PatchInfo("Product", baseVersion, patchVersion, "https://localhost/p.ppm", "sum", "print", baseVersion + "-" + patchVersion + ".ppm", null);
	}
	
	private static List<PatchInfo> path(String baseVersion, String latestVersion, PatchInfo... patches) throws Exception {
		TestHome.create();
		Component component = VersioningService.getInstance().getComponent("Product");
		return new ShortestPath(Arrays.asList(patches), baseVersion, latestVersion, component).getShortestPath();
	}
	
	@Test
	public void followsSeveralHopsComparingVersionsByNumber() throws Exception {
		PatchInfo first = patch("1.0", "1.9");
		PatchInfo second = patch("1.9.0", "1.10");
		PatchInfo third = patch("1.10", "2.0");
		
		// Trace: first starts at 1.0 and reaches 1.9, where both 1.9 to 1.9.5 and second (1.9.0)
		// are queued. 1.9.5 leads nowhere, second reaches 1.10, and third reaches 2.0.
		assertEquals(Arrays.asList(first, second, third), path("1.0", "2.0", third, patch("1.9", "1.9.5"), second, first));
	}
	
	@Test
	public void takesTheFewestPatches() throws Exception {
		PatchInfo direct = patch("1.1", "1.3");
		PatchInfo first = patch("1.0", "1.1");
		
		// first is queued, then 1.1 to 1.2 and direct; direct is dequeued and reaches 1.3 before
		// 1.2 to 1.3 does.
		assertEquals(Arrays.asList(first, direct), path("1.0", "1.3", first, patch("1.1", "1.2"), patch("1.2", "1.3"), direct));
	}
	
	@Test
	public void givesNothingWhenNoChainReachesTheLatest() throws Exception {
		assertTrue(path("1.0", "2.0", patch("1.0", "1.1"), patch("1.2", "2.0"), patch("1.1", "1.0")).isEmpty());
	}
}
