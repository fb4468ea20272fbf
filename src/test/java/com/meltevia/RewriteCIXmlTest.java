/*
 * Runs RewriteCIXml in a child JVM on a CI model file and checks that every type and attribute
 * gains a cmdbCode attribute. It also checks the layout the file is written back in.
 */
package com.meltevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RewriteCIXmlTest {

	@Test
	void addsCmdbCodesWithoutThePrefix(@TempDir Path dir) throws Exception {
		Tools.run(Tools.tree(dir), 0, "com.meltevia.RewriteCIXml");

		String xml = Files.readString(dir.resolve("conf/ci-model-define.xml"));
		// A newline and two-space indent before ci-type-define shows the pretty layout.
		assertTrue(xml.contains("\n  <ci-type-define>"), "indented: " + xml);
		// cmdbCode is the code with a leading "Y_" or "y_" removed, so Y_Server gives Server,
		// while memory has no prefix and stays memory.
		assertTrue(xml.contains("code=\"Y_Server\" name=\"Server\" category=\"device\" cmdbCode=\"Server\""), xml);
		assertTrue(xml.contains("code=\"Y_ip\" name=\"IP address\" type=\"string\" mappingCode=\"ipAddr\" cmdbCode=\"ip\""), xml);
		assertTrue(xml.contains("code=\"memory\" name=\"Memory\" type=\"int\" unit=\"MB\" cmdbCode=\"memory\""), xml);
		assertTrue(xml.contains("code=\"y_NetworkCard\" name=\"Network card\" cmdbCode=\"NetworkCard\""), xml);
		assertTrue(xml.contains("code=\"Y_speed\" name=\"Speed\" type=\"int\" unit=\"Mbps\" cmdbCode=\"speed\""), xml);
	}

	@Test
	void writesCompactUnlessFormatTypeIsPretty(@TempDir Path dir) throws Exception {
		// A minimal model whose definition asks for compact output; code "a" has no prefix to
		// strip.
		Tools.write(dir.resolve("conf/ci-model-define.xml"), "<ci-model>\n<definition formatType=\"compact\"/>\n"
				+ "<ci-type-define>\n<ci-type code=\"a\"/>\n</ci-type-define>\n<embedded-ci-type/>\n</ci-model>\n");

		Tools.run(dir, 0, "com.meltevia.RewriteCIXml");

		// Compact output keeps no newline between elements, only the one after the XML
		// declaration.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ci-model><definition formatType=\"compact\"/>"
				+ "<ci-type-define><ci-type code=\"a\" cmdbCode=\"a\"/></ci-type-define><embedded-ci-type/></ci-model>",
				Files.readString(dir.resolve("conf/ci-model-define.xml")));
	}
}
