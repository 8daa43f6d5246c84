/*
 * Empty marker interface, the element type of both the parse queue and the tag stack.
 */
package com.pelrivex.testrail.clt.parser.xml.model;

public interface ParseEvent {
}
