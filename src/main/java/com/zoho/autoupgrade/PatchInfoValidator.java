/*
 * Takes the offered patches and returns the ones to keep, through its single method.
 */
package com.zoho.autoupgrade;

import java.util.List;

/**
 * Optionally implemented by the product and named in the PatchInfoValidator setting: it filters the
 * patches on offer.
 */
public interface PatchInfoValidator {
	List<PatchInfo> getValidPatches(List<PatchInfo> patchInfoList);
}
