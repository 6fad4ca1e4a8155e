// Stand-in for the host framework's ServerFailureException: an unchecked failure with an error code.
package com.adventnet.mfw;

public class ServerFailureException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public ServerFailureException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
