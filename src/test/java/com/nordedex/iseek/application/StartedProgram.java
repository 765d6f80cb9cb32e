package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

/** The tests of a class that extends this run in the program as {@link Main#start} sets it going on a temporary data directory. */
public abstract class StartedProgram {
    @TempDir
    protected static File dataDirectory;
    /** The local database. */
    protected static WritableDatabaseService database;

    @BeforeAll
    static void startProgram() {
        database = Main.start(dataDirectory);
    }

    @AfterAll
    static void closeProgram() {
        Main.close();
    }
}
