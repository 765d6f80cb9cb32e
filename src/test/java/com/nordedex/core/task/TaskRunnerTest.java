package com.nordedex.core.task;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** TaskRunner runs tasks, tells their TaskListeners, and keeps queued tasks in its queue while they run. */
class TaskRunnerTest {

    /** A task that reports progress, waits for a latch, then completes or fails as it is told. */
    static class LatchTask extends Task {
        /**
         * Counted down by the test to let the task finish. The wait gives up after 5 s and the
         * task then ends anyway.
         */
        final CountDownLatch release = new CountDownLatch(1);
        final boolean failing;

        LatchTask(String name, boolean failing) {
            super(name, "test task", Task.medium);
            this.failing = failing;
        }

        /**
         * Reports progress, waits, then returns the status it ended with.
         */
        protected TaskStatus execute() {
            notifyProgress("half way");
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                interrupt();
                return interrupted;
            }
            if (failing) {
                // Listeners hear this reason as "failed broken".
                fail("broken");
                return failed;
            }
            return completed;
        }
    }

    static class Recorder implements TaskListener {
        final List<String> events = new CopyOnWriteArrayList<String>();
        /**
         * Counted down by any ending, so a test can wait however the task ends.
         */
        final CountDownLatch finished = new CountDownLatch(1);

        public void taskStarted() { events.add("started"); }
        public void taskFailed(String message) { events.add("failed " + message); finished.countDown(); }
        public void taskInterrupted() { events.add("interrupted"); finished.countDown(); }
        public void taskCompleted(String message) { events.add("completed"); finished.countDown(); }
        public void taskProgress(String message) { events.add("progress " + message); }
    }

    @Test
    void queuedTaskIsHeardAndLeavesTheQueueWhenDone() throws Exception {
        LatchTask task = new LatchTask("queued", false);
        Recorder recorder = new Recorder();
        task.addListener(recorder);
        TaskRunner.runQueued(task);
        // The task is still waiting on its latch, so it must be in the queue.
        assertTrue(queueHolds(task));
        task.release.countDown();
        assertTrue(recorder.finished.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("started", "progress half way", "completed"), recorder.events);
        // Polls for at most 500 × 10 ms = 5 s.
        for (int i = 0; i < 500 && queueHolds(task); i++) {
            Thread.sleep(10); // the queue hears the end after the test's own listener
        }
        assertFalse(queueHolds(task));
        assertSame(Task.completed, task.getStatus());
    }

    @Test
    void failedTaskIsHeard() throws Exception {
        LatchTask task = new LatchTask("failing", true);
        Recorder recorder = new Recorder();
        task.addListener(recorder);
        // Released before it runs, so the task does not wait.
        task.release.countDown();
        TaskRunner.runImmediately(task);
        assertTrue(recorder.finished.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("started", "progress half way", "failed broken"), recorder.events);
        assertSame(Task.failed, task.getStatus());
    }

    @Test
    void tasksOfOneGroupRunOneAfterAnother() throws Exception {
        LatchTask first = new LatchTask("first", false);
        LatchTask second = new LatchTask("second", false);
        Recorder firstRecorder = new Recorder();
        Recorder secondRecorder = new Recorder();
        first.addListener(firstRecorder);
        second.addListener(secondRecorder);
        TaskRunner.runInGroup(first, "group");
        TaskRunner.runInGroup(second, "group");
        // Released first, but it must stay unstarted while the first task holds the group.
        second.release.countDown();
        // Gives the second task 200 ms in which it would have started if the group let it.
        Thread.sleep(200);
        assertEquals(Task.unstarted, second.getStatus());
        first.release.countDown();
        assertTrue(secondRecorder.finished.await(5, TimeUnit.SECONDS));
        assertEquals(Task.completed, first.getStatus());
        // Stops the group threads so they do not outlive the test.
        TaskRunner.shutdownGroups();
    }

    private static boolean queueHolds(Task task) {
        TaskQueue queue = TaskRunner.getQueue();
        for (int i = 0; i < queue.size(); i++) {
            // Compared by identity, so only this task is found.
            if (queue.get(i) == task) {
                return true;
            }
        }
        return false;
    }
}
