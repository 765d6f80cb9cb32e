package com.nordedex.geneious.publicapi.plugin;

/**
 * Tells code whether it runs inside the program's tests, where it must not wait for a user.
 */
public final class TestGeneious {
    /**
     * The system property that the test run sets to "true".
     */
    private static final String TEST_PROPERTY = "nordedex.test";

    private TestGeneious() {
    }

    /**
     * @return true when system property {@value #TEST_PROPERTY} is "true"
     */
    public static boolean isRunningTest() {
        // A missing property gives null, which equals() accepts, so only the exact lower-case
        // string "true" counts.
        return "true".equals(System.getProperty(TEST_PROPERTY));
    }
}
