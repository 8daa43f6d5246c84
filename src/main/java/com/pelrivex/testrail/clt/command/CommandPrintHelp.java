/*
 * Logs the usage text at info level, one line per form: an upload call with all its options, and
 * two ways to create a credentials file.
 */
package com.pelrivex.testrail.clt.command;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The command that prints the application usage to standard log.
 */
public class CommandPrintHelp implements Command {

    private static final Logger log = LoggerFactory.getLogger(CommandPrintHelp.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() {
        log.info("Usage:");
        log.info("Create test run: trc -m <module> -f < file> -s <testrail-server> -pr <project> -t <title> -u <username> -pw <password> -k <APIkey> - v <verbose mode>");
        // Mirrors the factory rule: creating a credentials file needs a username plus either a
        // password or an API key, without the upload options.
        log.info("Create credentials file: trc -u <username> -pw <password> [-c <filename>]");
        log.info("Create credentials file: trc -u <username> -k <APIkey> [-c <filename>]");
    }

}
