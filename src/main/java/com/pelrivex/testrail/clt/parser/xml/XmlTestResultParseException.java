/*
 * Checked IOException subtype for malformed result content, so code catching IOException from
 * parse also catches it.
 */
package com.pelrivex.testrail.clt.parser.xml;

import java.io.IOException;

public class XmlTestResultParseException extends IOException {
    public XmlTestResultParseException(String message) {
        super(message);
    }

    public XmlTestResultParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
