/*
 * An immutable patch description plus one mutable flag, hotswapped, which is the only state that
 * changes after construction. The constructor stores its values without checking them. No equals
 * or hashCode is defined, so maps and list comparisons treat each instance as distinct by
 * identity; ShortestPath's visited map depends on this.
 */
package com.zoho.autoupgrade;

import java.io.Serializable;
import java.sql.Date;

/**
 * A patch that a PatchInfoProvider offers: it leads the product from baseVersion to patchVersion. The list
 * of chosen patches is serialized to patches/patches.au.
 */
public class PatchInfo implements Serializable {
	/**
	 * Kept fixed so that patches.au files written earlier still deserialize; changing it, or
	 * changing the field layout incompatibly, makes stored lists unreadable.
	 */
	private static final long serialVersionUID = 1L;
	
	private final String productName;
	private final String baseVersion;
	private final String patchVersion;
	private final String patchDownloadLink;
	/**
	 * SHA-512 of the ppm, in lowercase hex.
	 */
	private final String checkSum;
	private final String signerThumbprint;
	private final String fileName;
	/**
	 * The patch must be installed before this date; null when it has no limit.
	 */
	private final Date patchValidity;
	/**
	 * Starts false and is not set by the constructor; it becomes true once a patch has been
	 * applied at runtime, and it is kept in patches.au with the rest of the object.
	 */
	private boolean hotswapped;
	
	public PatchInfo(String productName, String baseVersion, String patchVersion, String patchDownloadLink, String checkSum, String signerThumbprint, String fileName, Date patchValidity) {
		this.productName = productName;
		this.baseVersion = baseVersion;
		this.patchVersion = patchVersion;
		this.patchDownloadLink = patchDownloadLink;
		this.checkSum = checkSum;
		this.signerThumbprint = signerThumbprint;
		this.fileName = fileName;
		this.patchValidity = patchValidity;
	}
	
	public String getProductName() {
		return productName;
	}
	
	public String getBaseVersion() {
		return baseVersion;
	}
	
	public String getPatchVersion() {
		return patchVersion;
	}
	
	public String getPatchDownloadLink() {
		return patchDownloadLink;
	}
	
	public String getCheckSum() {
		return checkSum;
	}
	
	public String getSignerThumbprint() {
		return signerThumbprint;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public Date getPatchValidity() {
		return patchValidity;
	}
	
	public boolean isHotswapped() {
		return hotswapped;
	}
	
	public void setHotswapped(boolean hotswapped) {
		this.hotswapped = hotswapped;
	}
}
