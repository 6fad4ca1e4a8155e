/*
 * Covers patches applied while the product runs. A ppm holding only lib/sample.ujar is offered,
 * one timer pass applies it, and the outcome is read from the published codes and from the
 * hotswapped flag stored in patches.au. The last test calls DefaultPatchCompatibilityVerifier
 * directly against a hand-written patches.au and the local HTTPS server.
 */
package com.zoho.autoupgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class HotswapTest {
	/**
	 * Offers a signed ppm that holds only lib/sample.ujar, a jar of the given class entry, and runs once.
	 */
	private static AutoUpgrade runWithHotswappable(String classEntry, byte[] content) throws Exception {
		TestHome.create();
		// The ppm is written straight into patches/ and signed with the signer key; its link has
		// no port, and the checksum recorded for it matches the local file.
		File ppm = TestHome.ppm(new File(TestHome.home, "patches"), "hot.ppm", "signer", "lib/sample.ujar", TestHome.jar(null, classEntry, content));
		TestHome.offered = Collections.singletonList(TestHome.patch("1.0", "1.1", ppm, "https://localhost/hot.ppm"));
		// One day ahead, so the scheduled installer does not run during the test.
		TestHome.installTimes.add(new Date(System.currentTimeMillis() + UpgradeRunTest.DAY));
		AutoUpgrade autoUpgrade = TestHome.start();
		autoUpgrade.new AutoUpgradeTimer().run();
		// The patchtemp folder must be gone after the run, whether or not the jar loaded.
		assertFalse(new File(TestHome.home, "patchtemp").exists());
		return autoUpgrade;
	}
	
	private static boolean storedAsHotswapped() throws Exception {
		return AutoUpgradeUtil.readPatchMetaInfo(new File(TestHome.home, "patches/patches.au")).get(0).isHotswapped();
	}
	
	@Test
	public void aHotswappablePpmIsAppliedAtRuntimeAndTheNextRunWaitsForARestart() throws Exception {
		AutoUpgrade autoUpgrade = runWithHotswappable("com/zoho/autoupgrade/PatchInfo.class", TestHome.classFile());
		
		assertEquals(Arrays.asList("AU004", "AU005", "AU006", "AU007", "AU009", "AU010"), TestHome.codes());
		assertTrue(new File(TestHome.home, "fixes/sample.fjar").exists());
		assertTrue(storedAsHotswapped());
		
		autoUpgrade.new AutoUpgradeTimer().run();
		// The seventh status, which comes from the second run, is expected to be AU001.
		assertEquals("AU001", TestHome.codes().get(6));
	}
	
	@Test
	public void aFjarThatDoesNotLoadIsRevertedAndReported() throws Exception {
		// Bytes that are not a class make loading fail: AU013 is expected after AU007, and the
		// flag stays false.
		runWithHotswappable("com/zoho/autoupgrade/Broken.class", "not a class".getBytes(StandardCharsets.UTF_8));
		
		assertEquals(Arrays.asList("AU004", "AU005", "AU006", "AU007", "AU013", "AU009", "AU010"), TestHome.codes());
		assertFalse(storedAsHotswapped());
	}
	
	@Test
	public void theInstallTimeVerifierAnswersFromPatchesAuAndChecksTheChecksum() throws Exception {
		TestHome.serve();
		TestHome.create();
		File patches = new File(TestHome.home, "patches");
		// Unsigned ppms whose content bytes are 1, 2 and 3, so each has its own checksum.
		File hot = TestHome.ppm(patches, "hot.ppm", null, "lib/sample.ujar", new byte[] {1});
		File cold = TestHome.ppm(patches, "cold.ppm", null, "conf/patch.xml", new byte[] {2});
		File served = TestHome.ppm(TestHome.served, "cold.ppm", null, "conf/patch.xml", new byte[] {3});
		PatchInfo hotPatch = TestHome.patch("1.0", "1.1", hot, TestHome.url + "hot.ppm");
		hotPatch.setHotswapped(true);
		// patches.au lists the hot patch, flagged hotswapped, and a cold entry whose checksum is
		// that of the served copy, so the local cold.ppm does not match it.
		AutoUpgradeUtil.storePatchMetaInfo(new File(patches, "patches.au"), Arrays.asList(hotPatch, TestHome.patch("1.1", "1.2", served, TestHome.url + "cold.ppm")));
		DefaultPatchCompatibilityVerifier verifier = new DefaultPatchCompatibilityVerifier();
		
		// The hot ppm is unsigned, so the thumbprint returned is the one recorded in patches.au.
		assertEquals(TestHome.thumbprint("signer"), verifier.getPatchThumbPrint(hot.toPath()));
		assertTrue(verifier.isHotSwappablePatch(hot.toPath()));
		assertFalse(verifier.isHotSwappablePatch(cold.toPath()));
		// Returned in patches.au order; other.ppm has no entry there and is dropped.
		assertEquals(Arrays.asList("hot.ppm", "cold.ppm"), verifier.getPatchesOrdered(patches.toPath(), Arrays.asList("cold.ppm", "other.ppm", "hot.ppm")));
		
		verifier.verifyPatch(hot.toPath());
		TestHome.DOWNLOADS.set(0);
		verifier.verifyPatch(cold.toPath());
		// The mismatching local cold.ppm is fetched once and replaced with the served bytes.
		assertEquals(1, TestHome.DOWNLOADS.get());
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(cold.toPath()));
		
		byte[] changed = TestHome.jar(null, "conf/patch.xml", new byte[] {4});
		Files.write(served.toPath(), changed);
		Files.write(cold.toPath(), changed);
		try {
			verifier.verifyPatch(cold.toPath());
			fail();
		} catch (AutoUpgradeException e) {
			assertEquals(AutoUpgradeException.CHECKSUM_VALIDATION_FAILED, e.getErrorCode());
		}
		// When the served bytes also differ from the recorded checksum, one more request is made
		// and the check fails, leaving the new bytes in place.
		assertEquals(2, TestHome.DOWNLOADS.get());
		assertArrayEquals(changed, Files.readAllBytes(cold.toPath()));
		try {
			verifier.getPatchThumbPrint(new File(patches, "other.ppm").toPath());
			fail();
		} catch (AutoUpgradeException e) {
			assertEquals(AutoUpgradeException.NO_ENTRY_FOUND_FOR_FILENAME, e.getErrorCode());
		}
	}
}
