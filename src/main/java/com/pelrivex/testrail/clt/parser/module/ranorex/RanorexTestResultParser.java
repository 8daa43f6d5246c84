/*
 * Turns the activity elements of a Ranorex XML report into queue events, handling one XML event
 * per processItem call. Every opening activity pushes a marker onto tags, used as a stack whose
 * top is getLast, and the matching close clears it, so the stack follows the open nesting. Test
 * suites, smart folders and test cases are also queued on open, and folders and cases carry the
 * nearest enclosing smart folder as their parent. Other activity types only keep the nesting, and
 * elements other than activity are ignored.
 */
package com.pelrivex.testrail.clt.parser.module.ranorex;

import com.pelrivex.testrail.clt.parser.module.ranorex.model.EntryContainerActivity;
import com.pelrivex.testrail.clt.parser.module.ranorex.model.FolderActivity;
import com.pelrivex.testrail.clt.parser.module.ranorex.model.IterationContainerActivity;
import com.pelrivex.testrail.clt.parser.module.ranorex.model.ModuleGroupContainerActivity;
import com.pelrivex.testrail.clt.parser.module.ranorex.model.ReportItemActivity;
import com.pelrivex.testrail.clt.parser.module.ranorex.model.RootActivity;
import com.pelrivex.testrail.clt.parser.module.ranorex.model.SetupContainerActivity;
import com.pelrivex.testrail.clt.parser.module.ranorex.model.SmartFolderActivity;
import com.pelrivex.testrail.clt.parser.module.ranorex.model.TeardownContainerActivity;
import com.pelrivex.testrail.clt.parser.module.ranorex.model.TestCaseActivity;
import com.pelrivex.testrail.clt.parser.module.ranorex.model.TestModuleActivity;
import com.pelrivex.testrail.clt.parser.module.ranorex.model.TestSuiteActivity;
import com.pelrivex.testrail.clt.parser.module.ranorex.model.type.ResultType;
import com.pelrivex.testrail.clt.parser.xml.XmlTestResultParseException;
import com.pelrivex.testrail.clt.parser.xml.XmlTestResultParser;
import com.pelrivex.testrail.clt.parser.xml.model.ParseEvent;

import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class RanorexTestResultParser extends XmlTestResultParser {

    @Override
    public String getId() {
        return "ranorex";
    }

    @Override
    public String getDescription() {
        return "Ranorex: Ranorex XML Files (& Similar)";
    }

    @Override
    protected void processItem(BlockingQueue<ParseEvent> blockingQue, Deque<ParseEvent> tags, XMLEventReader xmlEventReader, XMLEvent xmlEvent)
            throws InterruptedException, XmlTestResultParseException {

        if (xmlEvent.isStartElement()) {
            StartElement startElement = xmlEvent.asStartElement();
            String elementName = startElement.getName().getLocalPart();

            switch (elementName) {
                case "activity":
                    // Every activity must carry type, result and durationms attributes;
                    // getAttributeByName returns null for a missing one, so getValue then throws
                    // NullPointerException.
                    String type = startElement.getAttributeByName(new QName("type")).getValue();

                    ResultType result = ResultType.fromString(startElement.getAttributeByName(new QName("result")).getValue());
                    String durationms = startElement.getAttributeByName(new QName("durationms")).getValue();
                    // Each type pushes a marker onto the stack so that the shared closing
                    // </activity> always has something to pop; an unlisted type pushes a report
                    // item marker.
                    switch (type) {
                        case "root":
                            tags.add(new RootActivity());
                            break;
                        case "test-suite":
                            // Suites take their name from testsuitename, while folders, cases and
                            // modules use displayName.
                            String name = startElement.getAttributeByName(new QName("testsuitename")).getValue();
                            TestSuiteActivity testSuite = new TestSuiteActivity(name, durationms, result, null);
                            tags.add(testSuite);
                            // Suites are queued at once on open, because nested items refer to
                            // them as they arrive; put() waits while the queue is full.
                            blockingQue.put(testSuite);
                            break;
                        case "smart-folder":
                            name = startElement.getAttributeByName(new QName("displayName")).getValue();
                            SmartFolderActivity smartFolder = new SmartFolderActivity(name, durationms, result, null);

                            // A smart folder is queued only when its direct parent marker is the
                            // root, a suite or another smart folder; inside any other activity, or
                            // with an empty stack, the unqueued parentless instance is pushed so
                            // the close still balances.
                            if (tags.size() > 0) {
                                ParseEvent previousTag = tags.getLast();
                                if (    previousTag instanceof RootActivity ||
                                        previousTag instanceof TestSuiteActivity ||
                                        previousTag instanceof SmartFolderActivity
                                ) {
                                    SmartFolderActivity parentFolder = null;
                                    // Only a smart folder directly above becomes the parent; under
                                    // a root or suite the parent is null. For example, with suite
                                    // S, folder A, folder B, A is queued with null and B with A.
                                    if (previousTag instanceof SmartFolderActivity) {
                                        parentFolder = (SmartFolderActivity) tags.getLast();
                                    }
                                    smartFolder = new SmartFolderActivity(name, durationms, result, parentFolder);
                                    blockingQue.put(smartFolder);
                                }
                            }

                            // Pushed in both branches, so the stack grows by one for each opening
                            // activity whatever its parent.
                            tags.add(smartFolder);
                            break;
                        case "test-case":
                            name = startElement.getAttributeByName(new QName("displayName")).getValue();
                            TestCaseActivity testCase = new TestCaseActivity(name, durationms, result, null);

                            // A case is queued whenever any activity is open, even inside module
                            // or iteration containers; only a case opened on an empty stack is
                            // pushed without being queued.
                            if (tags.size() > 0) {
                                // Searches the whole stack, not just the top, so a case under
                                // suite S, folder A and an iteration-container gets A as parent;
                                // with no smart folder open the parent is null.
                                SmartFolderActivity lastSmartFolder = getLastSmartFolder(tags);

                                testCase = new TestCaseActivity(name, durationms, result, lastSmartFolder);
                                blockingQue.put(testCase);
                            }

                            tags.add(testCase);
                            break;
                        case "test-module":
                            name = startElement.getAttributeByName(new QName("displayName")).getValue();
                            // Modules are pushed for nesting only and are never queued here.
                            TestModuleActivity testModule = new TestModuleActivity(name, durationms, result);
                            tags.add(testModule);
                            break;
                        // Container types push empty markers, and nothing is queued for them.
                        case "iteration-container":
                            tags.add(new IterationContainerActivity());
                            break;
                        case "setup-container":
                            tags.add(new SetupContainerActivity());
                            break;
                        case "reportitem":
                        default:
                            tags.add(new ReportItemActivity());
                            break;
                        case "module-group":
                            tags.add(new ModuleGroupContainerActivity());
                            break;
                        case "teardown-container":
                            tags.add(new TeardownContainerActivity());
                            break;
                        case "folder":
                            tags.add(new FolderActivity());
                            break;
                        case "entry-container":
                            tags.add(new EntryContainerActivity());
                            break;
                    }
                    break;
            }
        }

        // Closing tags carry no attributes; only the stack is cleared here, and nothing is queued
        // on close.
        if (xmlEvent.isEndElement()) {
            EndElement endElement = xmlEvent.asEndElement();
            String elementName = endElement.getName().getLocalPart();

            switch (elementName) {
                case "activity":
                    // The list names every marker class the opening branch can push, twelve in
                    // all.
                    clearClosingTag(tags, Arrays.asList(RootActivity.class, TestSuiteActivity.class, SmartFolderActivity.class, TestCaseActivity.class, IterationContainerActivity.class, TestModuleActivity.class, SetupContainerActivity.class, ReportItemActivity.class, ModuleGroupContainerActivity.class, TeardownContainerActivity.class, FolderActivity.class, EntryContainerActivity.class), xmlEvent);
                    break;
            }
        }
    }

    /**
     * Walks the stack from top to bottom and returns the innermost open smart folder, or null when
     * none is open.
     */
    private SmartFolderActivity getLastSmartFolder(Deque<ParseEvent> tags) {
        Iterator<ParseEvent> iterator = tags.descendingIterator();

        while (iterator.hasNext()) {
            ParseEvent tag = iterator.next();
            if (tag instanceof SmartFolderActivity) {
                return (SmartFolderActivity)tag;
            }
        }

        return null;
    }
}
