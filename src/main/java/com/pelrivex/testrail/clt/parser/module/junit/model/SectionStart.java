package com.pelrivex.testrail.clt.parser.module.junit.model;

import com.pelrivex.testrail.clt.parser.xml.model.ParseEvent;

/**
 * Used to enter a section, named after the suite
 */
public class SectionStart implements ParseEvent {
    /**
     * Null until the parser calls setName.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
