package com.vallaza.services.thread;

/**
 * A unit of work run by AMThreadQueueManager. run() returns when the work is over; the outcome
 * is read from isComplete(), isPaused() and getErrorStack().
 */
public interface AMThread {

	boolean run();

	/** Asks the thread not to run, or to stop; the queue manager calls it on threads it will not start. */
	void abort();

	/** Asks a running thread to pause; returns false when the thread does not support pausing. */
	boolean pause();

	boolean isPaused();

	boolean isComplete();

	Exception getErrorStack();

	/** Group of the thread, "STEP$&lt;jobStepId&gt;" for job step threads. */
	String getGroupId();

	int getId();

	String getName();

	/** Ids of the threads that must complete before this one starts; null for none. */
	int[] getParentIds();

	/** Higher values start first among threads ready to run. */
	int getPriority();

	/** Called by the queue manager once run() has returned. */
	void notifyCompletion();
}
