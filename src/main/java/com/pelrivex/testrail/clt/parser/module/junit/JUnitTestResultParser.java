/*
 * Maps a JUnit-style XML report onto queue events, handling one XML event per processItem call.
 * tags holds the open <suite> and <case> markers with the innermost last, and child elements fill
 * the innermost one by reading their text with nextEvent. A suite is queued as SectionStart when
 * its <name> is read and is closed with a SectionEnd. A case is queued as a TestCaseElement only
 * on </case>, once all its children have filled it.
 */
package com.pelrivex.testrail.clt.parser.module.junit;

import com.pelrivex.testrail.clt.api.model.type.CaseStatus;
import com.pelrivex.testrail.clt.parser.module.junit.model.SectionEnd;
import com.pelrivex.testrail.clt.parser.module.junit.model.SectionStart;
import com.pelrivex.testrail.clt.parser.module.junit.model.TestCaseElement;
import com.pelrivex.testrail.clt.parser.xml.XmlTestResultParseException;
import com.pelrivex.testrail.clt.parser.xml.XmlTestResultParser;
import com.pelrivex.testrail.clt.parser.xml.model.ParseEvent;

import java.util.Deque;
import java.util.concurrent.BlockingQueue;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class JUnitTestResultParser extends XmlTestResultParser {

    @Override
    protected void processItem(BlockingQueue<ParseEvent> blockingQue, Deque<ParseEvent> tags, XMLEventReader xmlEventReader, XMLEvent xmlEvent)
            throws XMLStreamException, InterruptedException, XmlTestResultParseException {

        if (xmlEvent.isStartElement()) {
            StartElement startElement = xmlEvent.asStartElement();
            String elementName = startElement.getName().getLocalPart();

            switch (elementName) {
                case "suite":
                    tags.add(new SectionStart());
                    break;
                case "name":
                    // The innermost open marker is expected to be a SectionStart here, so a <name>
                    // inside an open <case> is rejected with this message.
                    SectionStart sectionStart = getLatestTag(tags, "<name> is unexpected", SectionStart.class, xmlEvent);
                    // nextEvent consumes the element's text here; empty text raises
                    // XmlTestResultParseException.
                    String name = getNonEmptyElementText(xmlEventReader.nextEvent());
                    sectionStart.setName(name);
                    blockingQue.put(sectionStart);
                    break;
                case "case":
                    tags.add(new TestCaseElement());
                    break;
                case "testName":
                    TestCaseElement testCaseElement = getLatestTag(tags, "<testName> is unexpected", TestCaseElement.class, xmlEvent);
                    testCaseElement.setName(getNonEmptyElementText(xmlEventReader.nextEvent()));
                    break;
                case "failedSince":
                    testCaseElement = getLatestTag(tags, "<failedSince> is unexpected", TestCaseElement.class, xmlEvent);
                    // Only an unset status is filled, so an earlier <skipped>true</skipped> keeps
                    // SKIPPED; "0" gives PASSED, and other text such as "3" gives FAILED.
                    if (testCaseElement.getStatus() == null) {
                        testCaseElement.setStatus("0".equals(getNonEmptyElementText(xmlEventReader.nextEvent())) ? CaseStatus.PASSED : CaseStatus.FAILED);
                    }
                    break;
                case "skipped":
                    testCaseElement = getLatestTag(tags, "<skipped> is unexpected", TestCaseElement.class, xmlEvent);
                    // SKIPPED overwrites any status, so a true skipped flag wins whichever element
                    // comes first; other text leaves the status unchanged.
                    if ("true".equals(getNonEmptyElementText(xmlEventReader.nextEvent()))) {
                        testCaseElement.setStatus(CaseStatus.SKIPPED);
                    }
                    break;
                case "duration":
                    // A <duration> that appears before any suite or case opens is ignored.
                    if (tags.isEmpty()) {
                        break;
                    }
                    // No type is required, so a suite's duration reaches here too, but only a case
                    // keeps it; "0.25" becomes 0.25f, and non-numeric text leaves elapsed
                    // unchanged.
                    Object element = getLatestTag(tags, "<duration> is unexpected", null, xmlEvent);
                    try {
                        if (element instanceof TestCaseElement) {
                            ((TestCaseElement)element).setElapsed(Float.valueOf(getNonEmptyElementText(xmlEventReader.nextEvent())));
                        }
                    } catch(NumberFormatException e) {
                        // nothing to do
                    }
                    break;
                default:
                    break;
            }
        }

        if (xmlEvent.isEndElement()) {
            EndElement endElement = xmlEvent.asEndElement();
            String elementName = endElement.getName().getLocalPart();

            switch (elementName) {
                case "suite":
                    // The SectionEnd pairs with the SectionStart that was queued at <name>.
                    clearClosingTag(tags, blockingQue, "</suite> is unexpected", SectionStart.class, xmlEvent);
                    blockingQue.put(new SectionEnd());
                    break;
                case "case":
                    // Status stays null if neither failedSince nor skipped set it.
                    blockingQue.put(clearClosingTag(tags, blockingQue, "</case> is unexpected", TestCaseElement.class, xmlEvent));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the data of an event that must be character data; null or empty text fails with the
     * event's line and column.
     */
    private String getNonEmptyElementText(XMLEvent xmlEvent) throws XmlTestResultParseException {
        String text = xmlEvent.asCharacters().getData();
        if (text == null || text.isEmpty()) {
            throw new XmlTestResultParseException("Failed to parse file content, name must not be empty, line: " + xmlEvent.getLocation().getLineNumber() + ", column: " + xmlEvent.getLocation().getColumnNumber());
        }
        return text;
    }
}
