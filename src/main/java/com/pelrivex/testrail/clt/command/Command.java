package com.pelrivex.testrail.clt.command;

/**
 * The command executed based on user command line arguments
 */
public interface Command {
    /**
     * Executes the command
     */
    void execute();
}
