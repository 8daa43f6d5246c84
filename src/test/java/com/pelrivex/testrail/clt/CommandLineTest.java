/*
 * Drives trc through TrcRun.run, which calls Main.run with output captured and checks the exit
 * status. Tests the command line without a server: the banner for no arguments, the help text,
 * writing credentials files, and errors that end with status 1.
 */
package com.pelrivex.testrail.clt;

import static com.pelrivex.testrail.clt.TrcRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineTest {

    @TempDir
    Path dir;

    @Test
    void noArgumentsPrintsTheBannerAndTheLoadedModules() {
        final String out = run(0);
        assertTrue(out.contains("TestRail Connect v1.0"), out);
        assertTrue(out.contains("  - JUnit: ") && out.contains("  - Ranorex: ") && out.contains("  - Cucumber: "), out);
    }

    @Test
    void helpPrintsTheUsage() {
        final String out = run(0, "-h");
        assertTrue(out.startsWith("Usage:"), out);
        assertTrue(out.contains("Create credentials file: trc -u <username> -k <APIkey> [-c <filename>]"), out);
    }

    @Test
    void credentialsFileHoldsTheUserWithThePasswordOrTheKey() throws IOException {
        final String file = dir.resolve("credentials").toString();
        // Only user and password are given with -c, so the run is expected just to write those to
        // the given file.
        run(0, "-u", "U", "-pw", "P", "-c", file);
        Properties stored = read(file);
        assertEquals("U", stored.getProperty("-u"));
        assertEquals("P", stored.getProperty("-pw"));
        assertNull(stored.getProperty("-k"));

        // Saving rewrites the whole file from fresh properties, so the password from the first run
        // must be gone.
        run(0, "-u", "U", "-k", "K", "-c", file);
        stored = read(file);
        assertEquals("K", stored.getProperty("-k"));
        assertNull(stored.getProperty("-pw"));
    }

    @Test
    void mistakesEndWithTheirMessageAndANonZeroStatus() {
        // An unknown flag ends up in the unknown parameters of Args and fails the run.
        assertTrue(run(1, "-x").contains("Unknown parameter(-s): [-x]"));
        assertTrue(run(1, "-pw", "P", "-c", dir.resolve("credentials").toString()).contains("please provide a valid Username"));
        // Every other flag is filled in, so only the unknown format can cause the failure.
        assertTrue(run(1, "-m", "foo", "-f", "results.xml", "-s", "http://localhost:1", "-pr", "Demo", "-t", "Nightly",
                "-u", "U", "-pw", "P").contains("please specify a valid test result format"));
    }

    private static Properties read(final String file) throws IOException {
        final Properties props = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(file))) {
            props.load(in);
        }
        return props;
    }
}
