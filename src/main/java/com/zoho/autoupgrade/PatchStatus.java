/*
 * Carries one immutable status code and two optional parts, message and patch list, which stay
 * null until set. Tests read the code through getStatusCode().get() as strings such as AU002.
 */
package com.zoho.autoupgrade;

import java.util.List;

/**
 * What AutoUpgrade publishes on {@link AutoUpgrade#AUTO_UPGRADE_LISTENER}: a status code, a message, and the
 * patches it concerns where there are any.
 */
public class PatchStatus {
	private final AutoUpgradeStatusCode statusCode;
	private String message;
	/**
	 * Held as given, without copying.
	 */
	private List<PatchInfo> patchInfoList;
	
	public PatchStatus(AutoUpgradeStatusCode statusCode) {
		this.statusCode = statusCode;
	}
	
	public AutoUpgradeStatusCode getStatusCode() {
		return statusCode;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public List<PatchInfo> getPatchInfoList() {
		return patchInfoList;
	}
	
	public void setPatchInfoList(List<PatchInfo> patchInfoList) {
		this.patchInfoList = patchInfoList;
	}
}
