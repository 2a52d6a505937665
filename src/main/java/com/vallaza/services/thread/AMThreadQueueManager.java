package com.vallaza.services.thread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs lists of AMThreads concurrently. queueThreadList blocks until every thread of the list has
 * run or been given up: a thread starts once all its parents (ids of the same list; ids not in
 * the list count as done) have completed, ready threads start highest priority first, at most
 * am.threads.maxPerList (default 10) of one list at a time. A thread whose parent did not
 * complete is not run: it gets abort() and stays incomplete. Nothing is thrown for a failed
 * thread; callers read isComplete(), isPaused() and getErrorStack().
 * Threads of lists being run are registered, so they can be found (findThread, findJobStepThread)
 * and paused or aborted by group.
 */
public class AMThreadQueueManager {

	private static final Log log = LogFactory.getLog(AMThreadQueueManager.class);

	public static final String STEP_GROUP_PREFIX = "STEP$";

	public static final String JOB_GROUP_PREFIX = "JOB$";

	private static final String NAME_SEP = "$";

	private static final List<AMThread> activeThreads = new ArrayList<AMThread>();

	private static final Set<String> pausedGroups = new HashSet<String>();

	private static final Set<String> abortedGroups = new HashSet<String>();

	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		public Thread newThread(Runnable r) {
			return new Thread(r, "am-thread-" + count.incrementAndGet());
		}
	});

	private AMThreadQueueManager() {
	}

	private static int getMaxPerList() {
		try {
			int max = Integer.parseInt(System.getProperty("am.threads.maxPerList", "10").trim());
			return max > 0 ? max : 1;
		} catch (NumberFormatException e) {
			return 10;
		}
	}

	/**
	 * Runs the threads and returns when all of them are over.
	 */
	public static void queueThreadList(List<AMThread> threads) {
		if (threads == null || threads.isEmpty()) {
			return;
		}
		final LinkedList<AMThread> finishedEvents = new LinkedList<AMThread>();
		List<AMThread> pending = new ArrayList<AMThread>(threads);
		Map<AMThread, Boolean> done = new IdentityHashMap<AMThread, Boolean>();
		int maxRunning = getMaxPerList();
		int running = 0;
		register(threads);
		try {
			while (true) {
				synchronized (finishedEvents) {
					while (!finishedEvents.isEmpty()) {
						AMThread t = finishedEvents.removeFirst();
						running--;
						done.put(t, Boolean.valueOf(t.isComplete()));
					}
				}
				List<AMThread> ready = collectReady(threads, pending, done);
				Collections.sort(ready, new Comparator<AMThread>() {
					public int compare(AMThread a, AMThread b) {
						return b.getPriority() - a.getPriority();
					}
				});
				for (AMThread t : ready) {
					if (running >= maxRunning) {
						break;
					}
					pending.remove(t);
					if (isGroupPaused(t.getGroupId())) {
						t.pause();
					}
					running++;
					submit(t, finishedEvents);
				}
				if (pending.isEmpty() && running == 0) {
					break;
				}
				if (running == 0) {
					// Nothing runs and nothing can start: the remaining parents can never complete.
					for (AMThread t : pending) {
						log.error("Thread " + t.getName() + " waits for parents that never complete; not run.");
						t.abort();
					}
					pending.clear();
					break;
				}
				synchronized (finishedEvents) {
					while (finishedEvents.isEmpty()) {
						try {
							finishedEvents.wait();
						} catch (InterruptedException e) {
							log.warn("Interrupted while waiting for threads; threads not yet started are aborted.");
							for (AMThread t : pending) {
								t.abort();
								done.put(t, Boolean.FALSE);
							}
							pending.clear();
						}
					}
				}
			}
		} finally {
			unregister(threads);
		}
	}

	/**
	 * Removes from pending the threads that will never run (aborted group, failed parent) and
	 * returns those whose parents are all complete.
	 */
	private static List<AMThread> collectReady(List<AMThread> all, List<AMThread> pending,
			Map<AMThread, Boolean> done) {
		boolean removed = true;
		List<AMThread> ready = new ArrayList<AMThread>();
		while (removed) {
			removed = false;
			ready.clear();
			for (Iterator<AMThread> it = pending.iterator(); it.hasNext();) {
				AMThread t = it.next();
				int state = isGroupAborted(t.getGroupId()) ? -1 : parentState(t, all, done);
				if (state < 0) {
					log.info("Thread " + t.getName() + " is not run: aborted or a parent did not complete.");
					t.abort();
					it.remove();
					done.put(t, Boolean.FALSE);
					removed = true;
				} else if (state > 0) {
					ready.add(t);
				}
			}
		}
		return ready;
	}

	/**
	 * 1 when every parent in the list completed, 0 while one is still to run, -1 when one ended
	 * without completing.
	 */
	private static int parentState(AMThread t, List<AMThread> all, Map<AMThread, Boolean> done) {
		int[] parentIds = t.getParentIds();
		if (parentIds == null) {
			return 1;
		}
		int state = 1;
		for (int parentId : parentIds) {
			for (AMThread p : all) {
				if (p == t || p.getId() != parentId) {
					continue;
				}
				Boolean complete = done.get(p);
				if (complete == null) {
					state = 0;
				} else if (!complete.booleanValue()) {
					return -1;
				}
			}
		}
		return state;
	}

	private static void submit(final AMThread t, final LinkedList<AMThread> finishedEvents) {
		executor.execute(new Runnable() {
			public void run() {
				try {
					t.run();
				} catch (Throwable e) {
					log.error("Thread " + t.getName() + " failed: " + e.getMessage(), e);
				} finally {
					try {
						t.notifyCompletion();
					} catch (Throwable e) {
						log.warn("notifyCompletion of " + t.getName() + " failed", e);
					}
					synchronized (finishedEvents) {
						finishedEvents.add(t);
						finishedEvents.notifyAll();
					}
				}
			}
		});
	}

	private static void register(List<AMThread> threads) {
		synchronized (activeThreads) {
			activeThreads.addAll(threads);
		}
	}

	private static void unregister(List<AMThread> threads) {
		synchronized (activeThreads) {
			for (AMThread t : threads) {
				for (Iterator<AMThread> it = activeThreads.iterator(); it.hasNext();) {
					if (it.next() == t) {
						it.remove();
						break;
					}
				}
			}
		}
	}

	private static List<AMThread> snapshot() {
		synchronized (activeThreads) {
			return new ArrayList<AMThread>(activeThreads);
		}
	}

	/** A group matches itself and its sub-groups "group_...". */
	private static boolean inGroup(String threadGroup, String group) {
		return threadGroup != null && (threadGroup.equals(group) || threadGroup.startsWith(group + "_"));
	}

	private static boolean isGroupPaused(String threadGroup) {
		return inAnyGroup(threadGroup, pausedGroups);
	}

	private static boolean isGroupAborted(String threadGroup) {
		return inAnyGroup(threadGroup, abortedGroups);
	}

	private static boolean inAnyGroup(String threadGroup, Set<String> groups) {
		synchronized (activeThreads) {
			for (String g : groups) {
				if (inGroup(threadGroup, g)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The thread named "&lt;repId&gt;$&lt;name&gt;" of group "STEP$&lt;jobStepId&gt;", or null.
	 */
	public static AMThread findThread(int jobStepId, int repId, String name) {
		String group = STEP_GROUP_PREFIX + jobStepId;
		String threadName = repId + NAME_SEP + name;
		for (AMThread t : snapshot()) {
			if (group.equals(t.getGroupId()) && threadName.equals(t.getName())) {
				return t;
			}
		}
		return null;
	}

	/**
	 * The running step of a job (group "JOB$&lt;jobId&gt;") named stepName (or
	 * "&lt;repId&gt;$&lt;stepName&gt;"), or null. Its getId() is the job step id.
	 */
	public static AMThread findJobStepThread(int jobId, int repId, String stepName) {
		String group = JOB_GROUP_PREFIX + jobId;
		for (AMThread t : snapshot()) {
			if (group.equals(t.getGroupId()) && t.getName() != null
					&& (t.getName().equalsIgnoreCase(stepName) || t.getName().equals(repId + NAME_SEP + stepName))) {
				return t;
			}
		}
		return null;
	}

	/** Registered threads of a group and its sub-groups. */
	public static List<AMThread> getThreads(String group) {
		List<AMThread> result = new ArrayList<AMThread>();
		for (AMThread t : snapshot()) {
			if (inGroup(t.getGroupId(), group)) {
				result.add(t);
			}
		}
		return result;
	}

	/**
	 * Asks every thread of the group (and its sub-groups) to pause; threads of the group queued
	 * later are asked before they start. Returns true when a running thread accepted.
	 */
	public static boolean pause(String group) {
		synchronized (activeThreads) {
			pausedGroups.add(group);
		}
		boolean accepted = false;
		for (AMThread t : getThreads(group)) {
			try {
				accepted |= t.pause();
			} catch (Exception e) {
				log.warn("Pause of thread " + t.getName() + " failed", e);
			}
		}
		return accepted;
	}

	/**
	 * Aborts the group: its threads not yet started never start, running ones get abort().
	 */
	public static void abort(String group) {
		synchronized (activeThreads) {
			abortedGroups.add(group);
		}
		for (AMThread t : getThreads(group)) {
			try {
				t.abort();
			} catch (Exception e) {
				log.warn("Abort of thread " + t.getName() + " failed", e);
			}
		}
	}

	/** Forgets a pause or abort of the group (called when its job step starts or ends). */
	public static void clearGroup(String group) {
		synchronized (activeThreads) {
			pausedGroups.remove(group);
			abortedGroups.remove(group);
		}
	}
}
