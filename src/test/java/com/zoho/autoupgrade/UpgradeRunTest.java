/*
 * End-to-end timer passes against the local HTTPS server. Each test writes signed ppms into the
 * served folder, offers PatchInfo lists through TestHome.Provider, and runs AutoUpgradeTimer once
 * or twice. It then checks the published codes, TestHome.failure and the files in the home. Most
 * install times lie a day ahead so the scheduled installer does not run during the tests.
 */
package com.zoho.autoupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class UpgradeRunTest {
	/**
	 * One day in milliseconds, also used by HotswapTest.
	 */
	static final long DAY = TimeUnit.DAYS.toMillis(1);
	
	@BeforeClass
	public static void serve() throws Exception {
		TestHome.serve();
	}
	
	/**
	 * A signed ppm that is not hotswappable, served as name.
	 */
	private static PatchInfo served(String baseVersion, String patchVersion, String name) throws Exception {
		// The patch.xml content is the file name, so each served ppm has its own bytes and
		// checksum; the ppm is signed with the signer key.
		File ppm = TestHome.ppm(TestHome.served, name, "signer", "lib/sample.ujar", TestHome.jar(null), "conf/patch.xml", name.getBytes(StandardCharsets.UTF_8));
		return TestHome.patch(baseVersion, patchVersion, ppm, TestHome.url + name);
	}
	
	@Test
	public void aRunDownloadsVerifiesAndSchedulesTheShortestRoute() throws Exception {
		TestHome.create();
		PatchInfo first = served("1.0", "1.1", "first.ppm");
		PatchInfo second = served("1.1", "1.2", "second.ppm");
		// Offered out of order and with a dead end at 1.0.5; only first and second lead to 1.2.
		TestHome.offered = Arrays.asList(second, served("1.0", "1.0.5", "deadend.ppm"), first);
		TestHome.installTimes.add(new Date(System.currentTimeMillis() + DAY));
		
		TestHome.start().new AutoUpgradeTimer().run();
		
		// AU006 and AU007 appear once for each patch on the route; the first status carries the
		// route.
		assertEquals(Arrays.asList("AU004", "AU005", "AU006", "AU007", "AU006", "AU007", "AU009", "AU010"), TestHome.codes());
		assertEquals(Arrays.asList(first, second), TestHome.published.get(0).getPatchInfoList());
		assertTrue(new File(TestHome.home, "patches/first.ppm").exists() && new File(TestHome.home, "patches/second.ppm").exists());
		List<PatchInfo> stored = AutoUpgradeUtil.readPatchMetaInfo(new File(TestHome.home, "patches/patches.au"));
		assertEquals(Arrays.asList("first.ppm", "second.ppm"), stored.stream().map(PatchInfo::getFileName).collect(Collectors.toList()));
	}
	
	@Test
	public void theReminderPublishesTheInstallTimeAndALaterRunSchedulesNothingNew() throws Exception {
		// A lead of 1 with an install time 1 min 3 s ahead puts the RemainderTask about 3 s ahead,
		// inside the 5 s sleep.
		TestHome.create("RemainderTaskPeriodicity=1", "PatchInstaller=" + Installer.class.getName());
		TestHome.offered = Collections.singletonList(served("1.0", "1.1", "reminded.ppm"));
		Date installTime = new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1) + 3000);
		TestHome.installTimes.add(installTime);
		AutoUpgrade autoUpgrade = TestHome.start();
		
		autoUpgrade.new AutoUpgradeTimer().run();
		Thread.sleep(5000);
		autoUpgrade.new AutoUpgradeTimer().run();
		
		// AU011 is the RemainderTask status; the second run stops after AU007, without AU009 and
		// AU010.
		assertEquals(Arrays.asList("AU004", "AU005", "AU006", "AU007", "AU009", "AU010", "AU011", "AU004", "AU005", "AU006", "AU007"), TestHome.codes());
		assertTrue(TestHome.published.get(6).getMessage().contains(new SimpleDateFormat("yyyy MM dd HH:mm:ss").format(installTime)));
	}
	
	/**
	 * A product's own installer task, which does not restart this JVM.
	 */
	public static class Installer extends PatchInstallerTask {
		@Override
		public void run() {
		}
	}
	
	@Test
	public void aRunWithoutRouteToTheLatestPublishesNoRoute() throws Exception {
		TestHome.create();
		TestHome.offered = Arrays.asList(served("1.0", "1.1", "a.ppm"), served("1.5", "2.0", "b.ppm"));
		
		// 1.0 to 1.1 and 1.5 to 2.0 do not join, so only AU003 is expected.
		TestHome.start().new AutoUpgradeTimer().run();
		
		assertEquals(Arrays.asList("AU003"), TestHome.codes());
	}
	
	@Test
	public void aChecksumThatNeverMatchesIsDownloadedAgainThenFails() throws Exception {
		TestHome.create();
		PatchInfo good = served("1.0", "1.1", "changed.ppm");
		// The recorded checksum has each a turned into b; the run is expected to request the ppm
		// three times and then fail with 10003.
		TestHome.offered = Collections.singletonList(new PatchInfo("Product", "1.0", "1.1", good.getPatchDownloadLink(), good.getCheckSum().replace('a', 'b'),
				good.getSignerThumbprint(), good.getFileName(), null));
		TestHome.DOWNLOADS.set(0);
		
		TestHome.start().new AutoUpgradeTimer().run();
		
		assertEquals(Arrays.asList("AU004", "AU005"), TestHome.codes());
		assertEquals(3, TestHome.DOWNLOADS.get());
		assertEquals(10003, ((AutoUpgradeException) TestHome.failure).getErrorCode());
	}
	
	@Test
	public void aPpmUnsignedOrSignedByAnotherKeyFails() throws Exception {
		for (String signer : new String[] {null, "other"}) {
			TestHome.create();
			// The ppm sits in patches/ with the checksum patch() took from it, while patch()
			// records the signer key's thumbprint; the run is expected to stop after AU006 with
			// 10004.
			File ppm = TestHome.ppm(new File(TestHome.home, "patches"), "p.ppm", signer, "conf/patch.xml", new byte[] {1});
			TestHome.offered = Collections.singletonList(TestHome.patch("1.0", "1.1", ppm, TestHome.url + "p.ppm"));
			
			TestHome.start().new AutoUpgradeTimer().run();
			
			assertEquals(Arrays.asList("AU004", "AU005", "AU006"), TestHome.codes());
			assertEquals(10004, ((AutoUpgradeException) TestHome.failure).getErrorCode());
		}
	}
	
	/**
	 * A served ppm whose validity ends that long from now.
	 */
	private static PatchInfo validFor(long validity) throws Exception {
		PatchInfo patch = served("1.0", "1.1", "valid.ppm");
		// Same ppm and checksum as the served patch, with only the validity changed.
		return new PatchInfo("Product", "1.0", "1.1", patch.getPatchDownloadLink(), patch.getCheckSum(), patch.getSignerThumbprint(), patch.getFileName(),
				new Date(System.currentTimeMillis() + validity));
	}
	
	@Test
	public void anInstallTimeAfterThePatchValidityIsAskedAgain() throws Exception {
		TestHome.create();
		TestHome.offered = Collections.singletonList(validFor(2 * DAY));
		// The provider first gives 3 days, which is past the 2-day validity, then 1 day; AU008 is
		// expected between AU007 and AU009.
		TestHome.installTimes.addAll(Arrays.asList(new Date(System.currentTimeMillis() + 3 * DAY), new Date(System.currentTimeMillis() + DAY)));
		
		TestHome.start().new AutoUpgradeTimer().run();
		
		assertEquals(Arrays.asList("AU004", "AU005", "AU006", "AU007", "AU008", "AU009", "AU010"), TestHome.codes());
	}
	
	@Test(timeout = 30000)
	public void anInstallTimeThatCanNeverFitFailsTheRun() throws Exception {
		// validity and install time from now: the provider keeps giving a time after the validity, the validity
		// has passed, the provider keeps giving a past time
		for (long[] times : new long[][] {{DAY, 2 * DAY}, {-DAY, 2 * DAY}, {DAY, -DAY}}) {
			TestHome.create();
			TestHome.offered = Collections.singletonList(validFor(times[0]));
			// Only one time is queued, so every call to the provider gives the same answer.
			TestHome.installTimes.add(new Date(System.currentTimeMillis() + times[1]));
			
			TestHome.start().new AutoUpgradeTimer().run();
			
			// Each case must fail with IllegalArgumentException after AU007 and before AU009.
			assertTrue(TestHome.failure instanceof IllegalArgumentException);
			assertTrue(TestHome.codes().contains("AU007") && !TestHome.codes().contains("AU009"));
		}
	}
	
	@Test
	public void validatePatchesRefusesAMissingFieldOrAFileNameWithoutPpm() {
		try {
			AutoUpgradeUtil.validatePatches(Collections.singletonList(new PatchInfo("Product", "1.0", "1.1", "https://localhost/a.ppm", null, "print", "a.ppm", null)));
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("checksum"));
		}
		try {
			AutoUpgradeUtil.validatePatches(Collections.singletonList(new PatchInfo("Product", "1.0", "1.1", "https://localhost/a.zip", "sum", "print", "a.zip", null)));
			fail();
		} catch (AutoUpgradeException e) {
			assertEquals(AutoUpgradeException.FILENAME_EXTENSION_MISMATCH, e.getErrorCode());
		}
	}
}
