package com.pelrivex.testrail.clt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs trc as its start class does and captures what it logs
 */
final class TrcRun {

    private TrcRun() {
    }

    /**
     * @return what trc logged; the exit status must be the expected one
     */
    static String run(final int expectedStatus, final String... args) {
        final PrintStream out = System.out;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Auto-flush, so output is in the buffer once run returns.
        System.setOut(new PrintStream(captured, true));
        final int status;
        try {
            status = Main.run(args);
        } finally {
            // Restored in finally so a throwing run does not leave System.out redirected for later
            // tests.
            System.setOut(out);
        }
        // Echoed to the real output so the test log still shows it.
        out.print(captured);
        // On a wrong status, the failure message is the captured output.
        assertEquals(expectedStatus, status, captured::toString);
        return captured.toString();
    }
}
