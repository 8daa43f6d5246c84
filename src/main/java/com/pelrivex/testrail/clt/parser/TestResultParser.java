package com.pelrivex.testrail.clt.parser;

import com.pelrivex.testrail.clt.parser.xml.model.ParseEvent;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.stream.XMLStreamException;

/**
 * The interface for the parser of Test automation frameworks.
 * The parser conducted in background mode and uses BlockingQueue to transfer test report
 * items to consumer thread.
 */
public interface TestResultParser {
    /**
     * Parser specific ID
     * @return string identifier
     */
    String getId();

    /**
     * Parser specific name
     * @return parser name
     */
    String getDescription();

    /**
     * This method must be executed as background thread job.
     * @param filename path to test data file
     * @param blockingQue item tranfer
     * @param stillParseFile indicates the status of parser, set it to false if parsing is finished.
     * @throws IOException
     * @throws InterruptedException
     * @throws XMLStreamException
     */
    void parse(String filename, BlockingQueue<ParseEvent> blockingQue, AtomicBoolean stillParseFile) throws IOException, InterruptedException, XMLStreamException;
}
