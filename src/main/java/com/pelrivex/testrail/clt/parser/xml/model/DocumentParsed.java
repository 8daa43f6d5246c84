/*
 * Singleton end-of-document marker that parse queues after the whole file has been read.
 */
package com.pelrivex.testrail.clt.parser.xml.model;

public final class DocumentParsed implements ParseEvent {
    public static final DocumentParsed INSTANCE = new DocumentParsed();
}
