package com.nordedex.core.task;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** TaskExecutor runs tasks, reports to their ProgressReporters, and keeps tasks in its queue while they run. */
class TaskExecutorTest {

    /**
     * Any of the three endings counts the latch down, so a test can wait for whichever one comes.
     */
    static class Reporter implements ProgressReporter {
        final List<String> events = new CopyOnWriteArrayList<String>();
        final CountDownLatch finished = new CountDownLatch(1);

        public void onStarted() { events.add("started"); }
        public void onFailed(String failReason) { events.add("failed " + failReason); finished.countDown(); }
        public void onInterrupted() { events.add("interrupted"); finished.countDown(); }
        public void onCompleted(String successDetails) { events.add("completed"); finished.countDown(); }
        public void onProgress(String progressDetails) { events.add("progress " + progressDetails); }
    }

    @Test
    void computeTaskIsReportedAndLeavesTheQueue() throws Exception {
        TaskRunnerTest.LatchTask task = new TaskRunnerTest.LatchTask("compute", false);
        Reporter reporter = new Reporter();
        task.addListener(reporter);
        TaskExecutor.runCompute(task);
        // Queued while it runs, since it is still waiting on its latch.
        assertEquals(1, countInQueue(task));
        task.release.countDown();
        assertTrue(reporter.finished.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("started", "progress half way", "completed"), reporter.events);
        // Polls for at most 500 × 10 ms = 5 s.
        for (int i = 0; i < 500 && countInQueue(task) > 0; i++) {
            Thread.sleep(10); // the queue hears the end after the test's own listener
        }
        assertEquals(0, countInQueue(task));
    }

    @Test
    void groupTasksRunInOrderAndFailuresAreReported() throws Exception {
        TaskRunnerTest.LatchTask first = new TaskRunnerTest.LatchTask("first", true);
        TaskRunnerTest.LatchTask second = new TaskRunnerTest.LatchTask("second", false);
        Reporter firstReporter = new Reporter();
        Reporter secondReporter = new Reporter();
        first.addListener(firstReporter);
        second.addListener(secondReporter);
        TaskExecutor.runInGroup(first, "executor group");
        TaskExecutor.runInGroup(second, "executor group");
        // The second task is free to finish but must wait for the first, which holds the group.
        second.release.countDown();
        // Gives the second task 200 ms in which it would have run if the group did not hold it
        // back.
        Thread.sleep(200);
        assertTrue(secondReporter.events.isEmpty());
        first.release.countDown();
        assertTrue(secondReporter.finished.await(5, TimeUnit.SECONDS));
        // The first task failed, and the second still runs after it.
        assertEquals(List.of("started", "progress half way", "failed broken"), firstReporter.events);
        // Third event, after started and progress.
        assertEquals("completed", secondReporter.events.get(2));
        // Stops the group threads so they do not outlive the test.
        TaskExecutor.shutdownGroups();
    }

    private static int countInQueue(Task task) {
        int count = 0;
        TaskQueue queue = TaskExecutor.getQueue();
        for (int i = 0; i < queue.size(); i++) {
            // Compared by identity, so only this task is counted.
            if (queue.get(i) == task) {
                count++;
            }
        }
        return count;
    }
}
