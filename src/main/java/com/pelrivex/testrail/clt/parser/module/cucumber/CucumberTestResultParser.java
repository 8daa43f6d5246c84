/*
 * Streams a Cucumber JSON report, whose top level must be an array of feature objects, into the
 * queue one Feature at a time. Each object is bound straight from the open token stream, and
 * DocumentParsed.INSTANCE is queued afterwards as the end marker.
 */
package com.pelrivex.testrail.clt.parser.module.cucumber;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelrivex.testrail.clt.parser.TestResultParser;
import com.pelrivex.testrail.clt.parser.module.cucumber.model.Feature;
import com.pelrivex.testrail.clt.parser.xml.model.DocumentParsed;
import com.pelrivex.testrail.clt.parser.xml.model.ParseEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CucumberTestResultParser implements TestResultParser {
    private static final Logger log = LoggerFactory.getLogger(CucumberTestResultParser.class);
    private static final String CUCUMBER_PARSER_ID = "cucumber";
    private static final String CUCUMBER_PARSER_DESCRIPTION = "Cucumber: Cucumber Test Results (JSON)";

    @Override
    public String getId() {
        return CUCUMBER_PARSER_ID;
    }

    @Override
    public String getDescription() {
        return CUCUMBER_PARSER_DESCRIPTION;
    }

    @Override
    public void parse(String filename, BlockingQueue<ParseEvent> blockingQue, AtomicBoolean stillParseFile) throws IOException, InterruptedException {
        ObjectMapper objectMapper = new ObjectMapper();
        // Fields that Feature doesn't model are skipped rather than failing the bind.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        File jsonFile = Paths.get(filename).toFile();
        try (JsonParser parser = objectMapper.getFactory().createParser(jsonFile)) {

            // An empty file (nextToken returns null) or a top-level object also lands here;
            // IllegalStateException is unchecked, so it leaves parse outside the declared
            // exceptions.
            if (parser.nextToken() != JsonToken.START_ARRAY) {
                log.error("Invalid Cucumber Test Result file format");
                throw new IllegalStateException("Expected an array");
            }

            // Stops at the first token that isn't an object start, normally the closing END_ARRAY;
            // for [] nothing is queued but the end marker.
            while (parser.nextToken() == JsonToken.START_OBJECT) {
                Feature feature = objectMapper.readValue(parser, Feature.class);
                blockingQue.put(feature);
            }
            // Not reached when reading fails, so after an exception the queue holds only the
            // features already put.
            blockingQue.put(DocumentParsed.INSTANCE);
        }
    }
}
