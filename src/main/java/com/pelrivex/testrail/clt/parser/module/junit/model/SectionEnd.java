package com.pelrivex.testrail.clt.parser.module.junit.model;

import com.pelrivex.testrail.clt.parser.xml.model.ParseEvent;

/**
 * Used to return back from section
 */
public class SectionEnd implements ParseEvent {
}
