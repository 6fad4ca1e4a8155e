/*
 * A TimerTask whose run logs at INFO and calls WrapperManager.restart. TaskSchedulerUtil builds it
 * by reflection, so a subclass needs a no-argument constructor.
 */
package com.zoho.autoupgrade;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Runs at the install time: it restarts the product through the service wrapper, so that the ppms waiting in
 * patches/ get installed as it starts. A product may name its own subclass in the PatchInstaller setting.
 */
public class PatchInstallerTask extends TimerTask {
	/**
	 * The AutoUpgrade logger, which TestHome also listens on.
	 */
	private static final Logger LOGGER = Logger.getLogger("AutoUpgrade");
	
	@Override
	public void run() {
		LOGGER.log(Level.INFO, "restarting the product to install the downloaded patch(es)");
		WrapperManager.restart();
	}
}
