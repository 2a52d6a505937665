package com.vallaza.services.exception;

/**
 * Thrown by a service (or one of its threads) that stopped on a pause; the step and job end with
 * status P and are resumed by running the step again.
 */
public class PauseServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PauseServiceException(String message) {
		super(message);
	}
}
