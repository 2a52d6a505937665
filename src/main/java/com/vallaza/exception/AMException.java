package com.vallaza.exception;

/**
 * Checked exception of the program for failures that the caller reports to the user (for example a
 * step that cannot write its output file).
 */
public class AMException extends Exception {

	private static final long serialVersionUID = 1L;

	public AMException(String message) {
		super(message);
	}
}
