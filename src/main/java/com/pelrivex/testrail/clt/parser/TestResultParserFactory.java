/*
 * Discovers TestResultParser implementations via ServiceLoader once, when INSTANCE is built at
 * class initialization, and maps each by its getId value; the other methods only read that map.
 */
package com.pelrivex.testrail.clt.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test automation framework data file parser factory
 */
public class TestResultParserFactory {
    private static final Logger log = LoggerFactory.getLogger(TestResultParserFactory.class);
    private final Map<String, TestResultParser> parsers;
    /**
     * Thread safe instance of parsing.
     */
    public static final TestResultParserFactory INSTANCE = new TestResultParserFactory();

    private TestResultParserFactory() {
        ServiceLoader<TestResultParser> loader = ServiceLoader.load(TestResultParser.class);
        parsers = new HashMap<>();

        // Ids must be distinct: a later provider with the same id replaces the earlier one in the
        // map.
        for (TestResultParser module: loader) {
            parsers.put(module.getId(), module);
        }
    }

    public void printAvailableParsers() {
        for(TestResultParser parser: parsers.values()) {
            log.info("  - " + parser.getDescription());
        }
    }

    /**
     * Returns null for an id that no provider registered.
     */
    public TestResultParser getParser(String id) {
        return parsers.get(id);
    }
}
