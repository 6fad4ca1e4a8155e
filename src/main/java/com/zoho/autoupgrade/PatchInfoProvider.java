package com.zoho.autoupgrade;

import java.sql.Date;
import java.util.List;

/**
 * Implemented by the product and named in the PatchInfoProvider setting: it tells which patches are
 * available and when they may be installed.
 */
public interface PatchInfoProvider {
	/**
	 * @return the patches on offer; an empty list when the product is up to date
	 */
	List<PatchInfo> getPatchesToApply() throws Exception;
	
	/**
	 * Asked again while the time it gives is past, or after the earliest patch validity. The run fails
	 * when the new time is no later than a past one, or no earlier than one after the validity.
	 * @return when the patches are to be installed
	 */
	Date getScheduleTime() throws Exception;
}
