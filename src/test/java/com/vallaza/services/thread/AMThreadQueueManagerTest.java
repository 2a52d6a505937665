/*
 * Drives AMThreadQueueManager.queueThreadList with Step, a test AMThread whose run records its id
 * in the shared started list, may wait on a latch, and reports success unless it was set to fail
 * or aborted. The tests read started and each Step's flags to check three things: parent ordering,
 * start order by priority when only one thread may run at a time, and aborting a whole step group.
 */
package com.vallaza.services.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The rules the job steps' threads rest on. */
public class AMThreadQueueManagerTest {

	/** Order in which the threads of a test started. */
	private final List<String> started = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * succeed makes a step fail; gate makes it block, and abort counts the gate down so a blocked
	 * run returns.
	 */
	private class Step implements AMThread {
		final int id;
		final int[] parents;
		final int priority;
		final String group;
		boolean succeed = true;
		CountDownLatch gate;
		/**
		 * volatile because abort and run may run on other threads than the test's later reads.
		 */
		volatile boolean complete, aborted;

		Step(int id, int priority, String group, int... parents) {
			this.id = id;
			this.priority = priority;
			this.group = group;
			this.parents = parents;
		}

		public boolean run() {
			started.add(String.valueOf(id));
			try {
				// Waits at most 10 s on the gate; a timeout or an interrupt counts as failure.
				if (gate != null && !gate.await(10, TimeUnit.SECONDS)) {
					return false;
				}
			} catch (InterruptedException e) {
				return false;
			}
			// An abort that arrived while waiting leaves the step incomplete even when succeed is
			// true.
			complete = succeed && !aborted;
			return complete;
		}

		public void abort() {
			aborted = true;
			if (gate != null) {
				gate.countDown();
			}
		}

		public boolean pause() {
			return false;
		}

		public boolean isPaused() {
			return false;
		}

		public boolean isComplete() {
			return complete;
		}

		public Exception getErrorStack() {
			return null;
		}

		public String getGroupId() {
			return group;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return "0$t" + id;
		}

		public int[] getParentIds() {
			return parents;
		}

		public int getPriority() {
			return priority;
		}

		public void notifyCompletion() {
		}
	}

	/** Children start after their parents; a parent id not in the list counts as done; a failed parent's child never runs. */
	@Test
	public void childrenWaitForParentsInTheList() {
		// root waits only on 99, which is not in the list; child and grandChild have the higher
		// priority 9 yet must still wait for 1 and then 2.
		Step root = new Step(1, 1, "G", 99);
		Step child = new Step(2, 9, "G", 1);
		Step grandChild = new Step(3, 9, "G", 2);
		Step failing = new Step(4, 1, "G");
		failing.succeed = false;
		Step orphan = new Step(5, 9, "G", 4);

		// The list is given out of order, so the start order checked below comes from the parent
		// links, not from list position.
		AMThreadQueueManager.queueThreadList(Arrays.<AMThread> asList(grandChild, child, root, failing, orphan));

		assertTrue(root.complete && child.complete && grandChild.complete);
		assertTrue(started.indexOf("1") < started.indexOf("2") && started.indexOf("2") < started.indexOf("3"));
		assertFalse(started.contains("5"));
		// orphan never ran, yet it is aborted because its parent 4 failed.
		assertTrue(orphan.aborted);
	}

	/** With one thread at a time, ready threads start highest priority first. */
	@Test
	public void readyThreadsStartByPriority() {
		String old = System.getProperty("am.threads.maxPerList");
		// With a limit of one, start order shows priority alone: priorities 5, 3, 1 give ids 2, 3,
		// 1.
		System.setProperty("am.threads.maxPerList", "1");
		try {
			AMThreadQueueManager.queueThreadList(Arrays.<AMThread> asList(new Step(1, 1, "G"), new Step(2, 5, "G"),
					new Step(3, 3, "G")));
		} finally {
			// Restores the earlier value, or removes the property if there was none.
			if (old == null) {
				System.clearProperty("am.threads.maxPerList");
			} else {
				System.setProperty("am.threads.maxPerList", old);
			}
		}
		assertEquals(Arrays.asList("2", "3", "1"), started);
	}

	/** abort("STEP$<id>") aborts the running threads of the step and keeps its waiting ones from starting. */
	@Test
	public void abortOfAStepGroupStopsItsThreads() throws Exception {
		// Group of step 424242; the other group uses step 4242421, which starts with the same
		// digits but must be left alone by the abort.
		final String group = AMThreadQueueManager.STEP_GROUP_PREFIX + 424242;
		final Step running = new Step(1, 1, group);
		running.gate = new CountDownLatch(1);
		Step waiting = new Step(2, 1, group, 1);
		Step otherStep = new Step(3, 1, AMThreadQueueManager.STEP_GROUP_PREFIX + 4242421);
		final List<AMThread> list = Arrays.<AMThread> asList(running, waiting, otherStep);
		// queueThreadList returns only when the list is done, so it runs on its own thread while
		// this thread aborts.
		Thread queue = new Thread() {
			public void run() {
				AMThreadQueueManager.queueThreadList(list);
			}
		};
		try {
			queue.start();
			// Waits up to 5 s for the manager to list the running Step under step 424242.
			for (int i = 0; i < 100 && AMThreadQueueManager.findThread(424242, 0, "t1") == null; i++) {
				Thread.sleep(50);
			}
			assertTrue(AMThreadQueueManager.findThread(424242, 0, "t1") == running);
			// Waits until run has begun, so the abort hits a thread blocked on its gate.
			for (int i = 0; i < 100 && !started.contains("1"); i++) {
				Thread.sleep(50);
			}
			// Step.abort releases the gate, so running returns false; waiting, whose parent is
			// running, must never start.
			AMThreadQueueManager.abort(group);
			queue.join(10000);
			assertFalse(queue.isAlive());
			assertTrue(running.aborted && !running.complete);
			assertFalse(started.contains("2"));
			assertTrue(otherStep.complete);
			assertTrue(AMThreadQueueManager.getThreads(group).isEmpty());
		} finally {
			// Runs even when an assertion fails, so the group is not left registered and the queue
			// thread is not left blocked on the gate.
			AMThreadQueueManager.clearGroup(group);
			running.gate.countDown();
		}
	}
}
