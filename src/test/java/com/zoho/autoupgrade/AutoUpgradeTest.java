/*
 * Drives AutoUpgrade's start-up through TestHome. It covers the settings read from the test home's
 * conf file, the conditions that switch AutoUpgrade off, start-up failures, and one run with
 * nothing offered. A null TestHome.published means no status listener was created.
 */
package com.zoho.autoupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.adventnet.mfw.ServerFailureException;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class AutoUpgradeTest {
	@Test
	public void startReadsAndNormalisesTheSettingsAndSubscribesTheListener() throws Exception {
		TestHome.create("SchedulePeriodicity=2000", "AutoUpgradeThreshold=11", "PatchRetryDownloadCount=0", "RemainderTaskPeriodicity=61");
		TestHome.start();
		
		assertNotNull(TestHome.published);
		Properties props = AutoUpgradeUtil.getProperties();
		// 2000 minutes is expected back as 86400000, the millisecond count of one day; the other
		// three values are pulled to 10, 2 and 60.
		assertEquals("86400000", props.getProperty("SchedulePeriodicity"));
		assertEquals("10", props.getProperty("AutoUpgradeThreshold"));
		assertEquals("2", props.getProperty("PatchRetryDownloadCount"));
		assertEquals("60", props.getProperty("RemainderTaskPeriodicity"));
	}
	
	@Test
	public void startDisablesTheServiceWithAnOldUpdateManagerNoProviderOrHA() throws Exception {
		TestHome.create();
		// Replaces the installer jar's manifest version 2021 with 2020.
		TestHome.updateManager("2020");
		TestHome.start();
		assertNull(TestHome.published);
		
		TestHome.create("PatchInfoProvider=");
		TestHome.start();
		assertNull(TestHome.published);
		
		TestHome.create();
		System.setProperty("ha.enabled", "true");
		try {
			TestHome.start();
		} finally {
			// Cleared in finally so the property cannot leak into later tests.
			System.clearProperty("ha.enabled");
		}
		assertNull(TestHome.published);
	}
	
	@Test
	public void startThrowsOnABadTimeUnitOrClass() throws Exception {
		for (String unit : new String[] {"ScheduleTimeUnit=", "ScheduleTimeUnit=seconds\nSchedulePeriodicity=10"}) {
			TestHome.create(unit);
			try {
				TestHome.start();
				fail(unit);
			} catch (IllegalArgumentException e) {
			}
		}
		// A missing provider class, and a PatchInstaller that is a RemainderTask rather than a
		// PatchInstallerTask, both fail start with code 10019.
		for (String badClass : new String[] {"PatchInfoProvider=com.example.Missing", "PatchInstaller=" + RemainderTask.class.getName()}) {
			TestHome.create(badClass);
			try {
				TestHome.start();
				fail(badClass);
			} catch (ServerFailureException e) {
				assertEquals(10019, e.getErrorCode());
			}
		}
	}
	
	@Test
	public void aRunWithoutPatchesPublishesUpToDate() throws Exception {
		TestHome.create();
		// Runs one timer pass on this instance directly; TestHome.offered is empty by default, so
		// only AU002 is expected.
		TestHome.start().new AutoUpgradeTimer().run();
		
		assertEquals(Arrays.asList("AU002"), TestHome.codes());
	}
}
