/*
 * Runs each job in a fresh JVM and checks its exit status. runChild starts java from this JVM's
 * home, with the same classpath and this class as main, and main picks the job from args[0]. Each
 * job ends with System.exit(3), so the expected status is seen only when the code under test exits
 * first.
 */
package com.zoho.autoupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The service wrapper ends the JVM, so these jobs run in a child JVM (main below) whose exit status is read.
 */
public class WrapperExitTest {
	public static void main(String[] args) throws Exception {
		if (args[0].equals("threshold")) {
			TestHome.create("AutoUpgradeThreshold=2");
			AutoUpgrade.AutoUpgradeTimer timer = TestHome.start().new AutoUpgradeTimer();
			TestHome.offered = null;
			timer.run();
			TestHome.offered = new ArrayList<>();
			timer.run();
			TestHome.offered = null;
			timer.run();
			// Reaching this line shows the first three runs left the JVM up, so the fourth run is
			// the one that must end it.
			System.out.println("still running");
			timer.run();
		} else {
			// The task is due one second from now and main then sleeps 30 s, so the task must end
			// the JVM with 0 within that time, or exit 3 fails the test.
			TaskSchedulerUtil.scheduleTask(new Date(System.currentTimeMillis() + 1000), 0, PatchInstallerTask.class.getName(), RemainderTask.class.getName(), null);
			Thread.sleep(30000);
		}
		System.exit(3);
	}
	
	private static String runChild(String job, int exitStatus) throws Exception {
		Process child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), WrapperExitTest.class.getName(), job).redirectErrorStream(true).start();
		// The whole output is read before waitFor so the child cannot block on a full pipe, and it
		// becomes the assertion message.
		String output = IOUtils.toString(child.getInputStream(), StandardCharsets.UTF_8);
		assertEquals(output, exitStatus, child.waitFor());
		return output;
	}
	
	@Test
	public void theSecondFailedRunInARowStopsTheProductWith1998() throws Exception {
		// On POSIX systems the parent sees only the low 8 bits of an exit status, so 1998 arrives
		// as 1998 & 255 = 206.
		assertTrue(runChild("threshold", 1998 & 255).contains("still running"));
	}
	
	@Test
	public void theInstallerTaskRestartsTheProductAtTheInstallTime() throws Exception {
		runChild("install", 0);
	}
}
