/*
 * Streams an XML result file event by event and hands each event to a subclass's processItem,
 * together with the output queue, the reader and a Deque of open-element markers shared for the
 * whole file. Parsing ends early, without an end marker, when stillParseFile turns false;
 * otherwise DocumentParsed.INSTANCE is put on the queue once the stream is exhausted. The
 * protected helpers let subclasses read required attributes and check that the marker at the tail
 * of the Deque has the expected class. On a mismatch they throw XmlTestResultParseException with
 * the event's line and column.
 */
package com.pelrivex.testrail.clt.parser.xml;

import com.pelrivex.testrail.clt.parser.TestResultParser;
import com.pelrivex.testrail.clt.parser.xml.model.DocumentParsed;
import com.pelrivex.testrail.clt.parser.xml.model.ParseEvent;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class XmlTestResultParser implements TestResultParser {

    private static final Logger log = LoggerFactory.getLogger(XmlTestResultParser.class);

    @Override
    public String getId() {
        // Identifier reported for this parser; subclasses inherit it unless they override getId.
        return "junit";
    }

    @Override
    public String getDescription() {
        return "JUnit: JUnit XML Files (& Similar)";
    }

    /**
     * The stop flag is read before every event, so clearing it from another thread ends parsing at
     * the next event; the stream is still closed by try-with-resources, but nothing is queued in
     * that case.
     */
    @Override
    public void parse(final String filename,
                      BlockingQueue<ParseEvent> blockingQue,
                      AtomicBoolean stillParseFile) throws IOException, InterruptedException, XMLStreamException {

        final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // result files are untrusted input, so external entities are not resolved
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        // Created per call and used as a stack at its tail by the helpers below (getLast,
        // removeLast, pollLast), so markers never leak between files.
        final Deque<ParseEvent> tags = new ArrayDeque<ParseEvent>();

        try (FileInputStream inputStream = new FileInputStream(filename)) {
            final XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(inputStream);

            while (xmlEventReader.hasNext()) {
                if (!stillParseFile.get()) {
                    return;
                }
                XMLEvent xmlEvent = xmlEventReader.nextEvent();

                // The reader itself is passed on, so processItem can pull further events before
                // the loop checks hasNext again.
                processItem(blockingQue, tags, xmlEventReader, xmlEvent);
            }
        }
        // Reached only when the whole stream was read without an exception; put blocks while a
        // bounded queue is full, hence the declared InterruptedException.
        blockingQue.put(DocumentParsed.INSTANCE);
    }


    /**
     * Called once per event pulled by parse, in document order, with the same queue and Deque each
     * time.
     */
    protected abstract void processItem(BlockingQueue<ParseEvent> blockingQue,
                                        Deque<ParseEvent> tags,
                                        XMLEventReader xmlEventReader,
                                        XMLEvent xmlEvent) throws XMLStreamException, InterruptedException, XmlTestResultParseException;


    protected String getNonEmptyAttributeText(final XMLEvent xmlEvent, final String attribute) throws XmlTestResultParseException {
        Attribute attr = xmlEvent.asStartElement().getAttributeByName(
                new QName(attribute));
        String value = attr == null ? null : attr.getValue();
        if (value == null || value.isEmpty()) {
            final String message = "Failed to parse file content, name must not be empty, line: "
                    + xmlEvent.getLocation().getLineNumber() + ", column: " + xmlEvent.getLocation().getColumnNumber();
            throw new XmlTestResultParseException(message);
        }
        return value;
    }

    /**
     * Peeks without removing; getLast throws NoSuchElementException on an empty Deque, and a null
     * type skips the check, leaving the unchecked cast to fail later at the caller's assignment if
     * T is wrong.
     */
    protected <T> T getLatestTag(Deque<ParseEvent> tags, String message, Class<T> type, XMLEvent xmlEvent) throws XmlTestResultParseException {

        ParseEvent latest = tags.getLast();
        if (type != null) {
            checkType(message, type, xmlEvent, latest);
        }
        return (T) latest;
    }

    /**
     * The type is checked before removing, so on a mismatch the stack is left unchanged.
     */
    protected ParseEvent clearClosingTag(Deque<ParseEvent> tags, BlockingQueue<ParseEvent> blockingQue, String message, Class typeCl, XMLEvent xmlEvent) throws XmlTestResultParseException {
        // getLast throws NoSuchElementException on an empty Deque before any type check runs.
        ParseEvent latest = tags.getLast();

        checkType(message, typeCl, xmlEvent, latest);
        return tags.removeLast();
    }

    /**
     * The caller's message is inserted after "Failed to parse file content, " and followed by the
     * event's line and column.
     */
    protected static void checkType(String message, Class typeCl, XMLEvent xmlEvent, ParseEvent latest) throws XmlTestResultParseException {
        if (!typeCl.isInstance(latest)) {
            throw new XmlTestResultParseException("Failed to parse file content, " + message + ", line: "
                    + xmlEvent.getLocation().getLineNumber() + ", column: " + xmlEvent.getLocation().getColumnNumber()
            );
        }
    }

    /**
     * Unlike the other overload, the marker is removed before checking, so on a mismatch it is
     * already gone; pollLast gives null on an empty Deque, which fails every isInstance test and
     * so throws.
     */
    protected <T> ParseEvent clearClosingTag(Deque<ParseEvent> tags, List<Class<? extends T>> typeCl, XMLEvent xmlEvent) throws XmlTestResultParseException {
        ParseEvent latest = tags.pollLast();

        checkType(typeCl, xmlEvent, latest);
        return latest;
    }

    /**
     * Accepts latest if it is an instance of any listed class; an empty list always throws, and
     * the message is fixed regardless of which types were expected.
     */
    protected static <T> void checkType(List<Class<? extends T>> typeCl, XMLEvent xmlEvent, ParseEvent latest) throws XmlTestResultParseException {
        for (Class t : typeCl) {
            if (t.isInstance(latest)) {
                return;
            }

        }
        throw new XmlTestResultParseException("Failed to parse file content, </activity> not expected, line: "
                + xmlEvent.getLocation().getLineNumber() + ", column: " + xmlEvent.getLocation().getColumnNumber()
        );
    }
}
