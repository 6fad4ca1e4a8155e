/*
 * Builds a REMAINDER_TASK_NOTIFICATION status whose message carries the installer time, and
 * publishes it on the AutoUpgrade status topic.
 */
package com.zoho.autoupgrade;

import com.adventnet.mfw.message.Messenger;

import java.text.SimpleDateFormat;
import java.util.TimerTask;

/**
 * Runs before the install time and tells the status listeners when the installation will be. A product may
 * name its own subclass in the PatchRemainder setting.
 */
public class RemainderTask extends TimerTask {
	@Override
	public void run() {
		PatchStatus patchStatus = new PatchStatus(AutoUpgradeStatusCode.REMAINDER_TASK_NOTIFICATION);
		
		// Reads TaskSchedulerUtil's shared install time when the task runs, and formats it in the
		// JVM's default time zone with the pattern UpgradeRunTest also uses.
		patchStatus.setMessage("patch(es) will be installed @ ".concat(new SimpleDateFormat("yyyy MM dd HH:mm:ss").format(TaskSchedulerUtil.getInstallerScheduleTime())).concat(", the product will restart then"));
		
		Messenger.publish(AutoUpgrade.AUTO_UPGRADE_LISTENER, patchStatus);
	}
}
