/*
 * Lists the auto upgrade status values, each constant paired with a fixed short code string; for
 * example, UP_TO_DATE carries "AU002".
 */
package com.zoho.autoupgrade;

/**
 * Status Codes used by the AutoUpgrade module.
 * 
 */
public enum AutoUpgradeStatusCode {
	PENDING_PATCH_INSTALLATION("AU001"),

	UP_TO_DATE("AU002"),

	NO_PATCH_ROUTE_TO_LATEST("AU003"),

	SHORTEST_PATH("AU004"),

	PATCH_DOWNLOADED("AU005"),

	CHECKSUM_VALIDATED("AU006"),

	PATCH_INTEGRITY_VERIFIED("AU007"),

	SCHEDULE_DATE_AHEAD("AU008"),

	PATCH_INSTALLER_TASK_SCHEDULED("AU009"),

	PATCH_REMAINDER_TASK_SCHEDULED("AU010"),

	REMAINDER_TASK_NOTIFICATION("AU011"),

	PATCH_INSTALLATION_RESCHEDULED("AU012"),
	
	PATCH_HOTSWAP_FAILED("AU013");

	String code;

	 AutoUpgradeStatusCode(String code) {
		this.code = code;
	}

	/**
	 * Returns the code given at construction, such as "AU013" for PATCH_HOTSWAP_FAILED.
	 */
	public String get() {
		return code;
	}
}
