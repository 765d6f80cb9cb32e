package com.nordedex.geneious.publicapi.runtime.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/** The configuration directory under a home, and its persistency written and read back. */
class RuntimeConfigurationAccessorTest {

    @Test
    void persistencyInConfigurationDirectory(@TempDir File home) throws IOException {
        File directory = RuntimeConfigurationAccessor.getConfigurationDirectoryAndEnsureItExists(home.getPath());
        assertTrue(directory.isDirectory());
        assertEquals(home.getAbsoluteFile(), directory.getParentFile().getAbsoluteFile());

        Persistency persistency = RuntimeConfigurationAccessor.createNewDefaultPersistency(directory);
        persistency.put("maxMemory", "2048");
        persistency.put("proxy", "none");
        persistency.put("proxy", null);
        RuntimeConfigurationAccessor.setPersistency(persistency);
        assertEquals(directory, RuntimeConfigurationAccessor.getEnvVarsToSetFile().getParentFile(), "beside the persistency's file");

        Persistency readBack = RuntimeConfigurationAccessor.createNewDefaultPersistency(directory);
        assertEquals("2048", readBack.get("maxMemory"));
        assertNull(readBack.get("proxy"));
    }

    @Test
    void unreadableConfiguration(@TempDir File home) throws IOException {
        File notADirectory = new File(home, "file");
        Files.writeString(notADirectory.toPath(), "x");
        assertThrows(IOException.class, () -> RuntimeConfigurationAccessor.getConfigurationDirectoryAndEnsureItExists(notADirectory.getPath() + "/x"));

        File directory = RuntimeConfigurationAccessor.getConfigurationDirectoryAndEnsureItExists(home.getPath());
        Files.writeString(new File(directory, "runtimeConfiguration.xml").toPath(), "not xml");
        assertThrows(IOException.class, () -> RuntimeConfigurationAccessor.createNewDefaultPersistency(directory));
    }
}
