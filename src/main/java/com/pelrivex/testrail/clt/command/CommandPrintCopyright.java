/*
 * Prints the application banner at info level, followed by the parser modules the parser factory
 * reports as available.
 */
package com.pelrivex.testrail.clt.command;

import com.pelrivex.testrail.clt.parser.TestResultParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The command to print application info and copyrights
 */
public class CommandPrintCopyright implements Command {

    private static final Logger log = LoggerFactory.getLogger(CommandPrintCopyright.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() {
        log.info("TestRail Connect v1.0\n" +
                "Copyright 2018 Acme Labs Ltd - www.acme-labs.example\n" +
                "Supported and loaded modules:");
        // The module list is printed by the parser factory itself, after the banner.
        TestResultParserFactory.INSTANCE.printAvailableParsers();
    }
}
