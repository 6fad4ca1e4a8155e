/*
 * Holds one daemon Timer for the whole JVM, so its thread never keeps the process alive. It
 * records the installer's time in a static field that RemainderTask reads and that tests reset
 * directly.
 */
package com.zoho.autoupgrade;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Schedules the installer and reminder tasks of this JVM on one timer thread.
 */
public class TaskSchedulerUtil {
	private static final Timer TIMER = new Timer("AutoUpgradeTasks", true);
	
	/**
	 * The time the installer task is scheduled for, null while none is.
	 */
	static Date installerScheduleTime;
	
	public static Date getInstallerScheduleTime() {
		return installerScheduleTime;
	}
	
	/**
	 * Creates both tasks by class name through the context class loader. The installer runs at installTime,
	 * the reminder remainderLeadMillis before it, and only when that time is still ahead.
	 */
	public static synchronized void scheduleTask(Date installTime, long remainderLeadMillis, String installerTaskClass, String remainderTaskClass, Date minPatchValidity) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// A missing class, or one that is not a TimerTask, throws before anything is scheduled.
		TimerTask installerTask = (TimerTask) loader.loadClass(installerTaskClass).getDeclaredConstructor().newInstance();
		TimerTask remainderTask = (TimerTask) loader.loadClass(remainderTaskClass).getDeclaredConstructor().newInstance();
		TIMER.schedule(installerTask, installTime);
		Date remainderTime = new Date(installTime.getTime() - remainderLeadMillis);
		// Example: an install at 10:00 with a one-hour lead gives 09:00; if it is already 09:30,
		// only the installer is scheduled.
		if (remainderTime.after(new Date())) {
			TIMER.schedule(remainderTask, remainderTime);
		}
		// Set last, so a failing schedule call leaves the previous value in place.
		installerScheduleTime = installTime;
	}
}
