package com.vallaza.services.exception;

/**
 * Thrown by a service whose work finished but left warnings; the step ends with status W.
 */
public class CompletedWithWarningsException extends Exception {

	private static final long serialVersionUID = 1L;

	public CompletedWithWarningsException(String message) {
		super(message);
	}
}
