package com.pelrivex.testrail.clt;

import com.pelrivex.testrail.clt.command.Command;
import com.pelrivex.testrail.clt.command.CommandFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start of trc: builds the command from the command line and executes it
 */
public final class Main {

    private static final Logger log = LoggerFactory.getLogger(Main.class);

    private Main() {
    }

    public static void main(final String[] args) {
        // The exit lives here so that tests can call run() without ending the JVM.
        System.exit(run(args));
    }

    /**
     * Builds and executes the command
     *
     * @param args the command line arguments
     * @return the exit status, 0 when the command was executed
     */
    public static int run(final String... args) {
        try {
            final Command command = CommandFactory.INSTANCE.buildCommand(new Args(args));
            // A null command ends with status 1 without executing anything.
            if (command == null) {
                return 1;
            }
            command.execute();
            return 0;
        } catch (final RuntimeException exception) {
            // Only the cause is passed as the throwable, so an exception without a cause is logged
            // as its message alone. Errors are not caught.
            log.error(exception.getMessage(), exception.getCause());
            return 1;
        }
    }
}
