/*
 * Runs Main in a separate headless JVM with this test's java.home and class path, and points it at
 * a data directory through the nordedex.data property. It expects the program to exit with 0
 * within 60 seconds and to leave LocalDocuments and user_preferences.xml in that directory.
 */
package com.nordedex.iseek.application;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The program starts on a data directory and closes cleanly. */
class MainTest {

    @Test
    void headlessStartCreatesTheDataDirectoryAndExitsCleanly(@TempDir Path temp) throws Exception {
        final File data = temp.resolve("data").toFile();
        // The output and error streams are merged into a file, so nothing waits on an unread pipe.
        final Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.awt.headless=true", "-Dnordedex.data=" + data,
                Main.class.getName())
                .redirectErrorStream(true).redirectOutput(temp.resolve("out.txt").toFile()).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the program did not close");
        assertEquals(0, process.exitValue());
        assertTrue(new File(data, "LocalDocuments").isDirectory());
        assertTrue(new File(data, "user_preferences.xml").isFile());
    }
}
