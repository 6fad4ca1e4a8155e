package com.zoho.autoupgrade;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>This AutoUpgradeException signals that an auto upgrade error/s has occurred. It wraps {@link RuntimeException} by embedding the exception with the corresponding error message and error code, so that the invoker in the application can decide whether to retry the operation.</p>
 * 
 */
public class AutoUpgradeException extends RuntimeException {
	private static final long serialVersionUID = 78097555L;
	
	/**
	 * Error code used to signal as the FileName passed is not valid 
	 */
	public static final int FILENAME_EXTENSION_MISMATCH = 10000;
	/**
	 * Error code used to signal as the Patch Download retry count had exceeded.
	 */
	public static final int PATCH_DOWNLOAD_RETRY_COUNT_EXCEED = 10001;
	/**
	 * Error code used to signal as the checksum generation for the downloaded file failed due to invalid File/FilePath supplied.
	 */
	public static final int UNABLE_TO_GENERATE_CHECKSUM = 10002;
	/**
	 * Error code used to signal as the checksum validation for the downloaded file versus the passed checksum during PatchInfo failed while comparing as both differed.
	 */
	public static final int CHECKSUM_VALIDATION_FAILED = 10003;
	/**
	 * Error code used to signal as the patch integrity validation failed.
	 */
	public static final int PATCH_INTEGRITY_VALIDATION_FAILED = 10004;
	/**
	 * Error code used to signal that PatchInfo instance corresponding to the particular filename doesn't exists.
	 */
	public static final int NO_ENTRY_FOUND_FOR_FILENAME = 10005;

	/**
	 * Stays -1 when a constructor is given only a cause, so -1 means no specific error code was
	 * supplied.
	 */
	private int errorCode = -1;
	/**
	 * This shadows the Throwable detail message: getMessage and getLocalizedMessage return this
	 * field, so they return null for the cause-only constructors even though super received the
	 * cause's message.
	 */
	private String message = null;

	/**
	 * Instantiates the {@code AutoUpgradeException} for the specified error code and the corresponding error message.
	 * @param errorCode The errorcode signaling the respective error.
	 * @param message Corresponding Error Message for the errorcode.
	 */
	public AutoUpgradeException(int errorCode, String message) {
		// The Throwable constructor is called with no cause here, so getCause() returns null for
		// exceptions built this way.
		this.errorCode = errorCode;
		this.message = message;
	}

	/**
	 * Instantiates the {@code AutoUpgradeException} for the specified cause(usually another throwable).
	 * @param cause The Throwable as the cause for AutoUpgrade Error
	 */
	public AutoUpgradeException(Throwable cause) {
		this(-1, null, cause);
	}


	/**
	 * Instantiates the {@code AutoUpgradeException} for the specified error code and cause(usually another throwable).
	 * @param errorCode The error code
	 * @param cause The Throwable as the cause for AutoUpgrade Error
	 */
	public AutoUpgradeException(int errorCode, Throwable cause) {
		this(errorCode, null, cause);
	}

	/**
	 * Specify the error code,message and cause(usually another throwable).
	 * @param errorCode The error code
	 * @param message Corresponding message customized for caller to log during Exception
	 * @param cause The Throwable as the cause for AutoUpgrade Error
	 */
	public AutoUpgradeException(int errorCode, String message, Throwable cause) {
		// The cause must not be null, because its message is read before the fields are set.
		super(cause.getMessage(), cause);
		this.errorCode = errorCode;
		this.message = message;
	}

	/**
	 * This method retrieves the error code corresponding to the error occurred.
	 * @return The error code corresponding to the error during autoupgrade or linked by cause
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Gets the localized message, which is the same as the message.
	 * @return The error message corresponding to the error occurred
	 */
	@Override
	public String getLocalizedMessage() {
		return message;
	}

	/**
	 * Gets the message.
	 * @return The error message corresponding to the error occurred
	 */
	@Override
	public String getMessage() {
		return message;
	}

	private static final Logger OUT = Logger.getLogger(AutoUpgradeException.class.getName());
	/**
	 * Unless it is reassigned within the package, this refers to the exception itself, so
	 * printStackTrace takes the AutoUpgradeException branch. It is separate from getCause().
	 */
	Throwable cause = this;

	/**
	 * Logs the AutoUpgradeException details (error code, messages and cause message) instead of printing a stack trace.
	 */
	@Override
	public void printStackTrace() {
		OUT.fine("Inside AutoUpgradeException!!!");
		if (null != cause && cause instanceof AutoUpgradeException) {
			OUT.fine("Calling AutoUpgradeException");
			OUT.log(Level.INFO, "Error Code : "+((AutoUpgradeException) cause).getErrorCode());
			OUT.log(Level.INFO, "Localized Error Msg : "+((AutoUpgradeException) cause).getLocalizedMessage());
			OUT.log(Level.INFO, "Error Msg : "+((AutoUpgradeException) cause).getMessage());
			Throwable innerCause = ((AutoUpgradeException) cause).getCause();
			if (null != innerCause) {
				OUT.log(Level.INFO, innerCause.getLocalizedMessage());
			}
		}
		else {
			OUT.fine("Calling Exception");
			OUT.log(Level.INFO, cause.getLocalizedMessage());
		}
	}
}
