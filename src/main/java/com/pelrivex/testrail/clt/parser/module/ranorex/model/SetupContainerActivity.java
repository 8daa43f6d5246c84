/*
 * Empty ParseEvent subtype; having no data, it carries meaning only through its class.
 */
package com.pelrivex.testrail.clt.parser.module.ranorex.model;

import com.pelrivex.testrail.clt.parser.xml.model.ParseEvent;

public class SetupContainerActivity implements ParseEvent {
}
