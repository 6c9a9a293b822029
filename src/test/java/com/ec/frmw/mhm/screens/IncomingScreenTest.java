/*
 * Tests the incoming-messages screen and the message view by driving the host through Host. The
 * class setup seeds three message definitions with MANUAL, SEMI and AUTO handling, grants ecuser
 * access to each, and adds seven incoming rows. Each test then runs a model, action or download
 * command and checks its printed output or the rows it changed. The accept and reject test works
 * only on rows 106 and 107, which the other tests never read.
 */
package com.ec.frmw.mhm.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ec.eccore.host.Host;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4 and 6: the incoming messages screen and the message view, through the launcher. */
public class IncomingScreenTest {

	@BeforeClass
	public static void rows() throws Exception {
		Host.sql("insert into objects values ('IN1', 'IN_MANUAL', 'MESSAGE_DEFINITION', date '2020-01-01', null)",
				"insert into objects values ('IN2', 'IN_SEMI', 'MESSAGE_DEFINITION', date '2020-01-01', null)",
				"insert into objects values ('IN3', 'IN_AUTO', 'MESSAGE_DEFINITION', date '2020-01-01', null)",
				"insert into message_def_version (object_id, daytime, handling) values ('IN1', date '2020-01-01', 'MANUAL')",
				"insert into message_def_version (object_id, daytime, handling) values ('IN2', date '2020-01-01', 'SEMI')",
				"insert into message_def_version (object_id, daytime, handling) values ('IN3', date '2020-01-01', 'AUTO')",
				"insert into object_access values ('ecuser', 'IN1')", "insert into object_access values ('ecuser', 'IN2')",
				"insert into object_access values ('ecuser', 'IN3')",
				incoming(101, "IN_MANUAL", 0, "N"), incoming(102, "IN_SEMI", 0, "N"), incoming(103, "IN_SEMI", 2, "N"),
				incoming(104, "IN_AUTO", 1, "N"), incoming(105, "IN_MANUAL", 0, "Y"), incoming(106, "IN_MANUAL", 0, "N"),
				incoming(107, "IN_MANUAL", 0, "N"));
	}

	/**
	 * Builds one ACCEPTED inbound ('I') row. Its subject and original text carry the id, and its
	 * converted text is a MsgList with that Id, which the view test looks for. The id is put in
	 * unquoted, so it has to be numeric.
	 */
	private static String incoming(int id, String type, int revision, String acknowledged) {
		return "insert into mhm_msg (direction, message_id, status, received_date, msg_type, subject, sender, revision, acknowledged,"
				+ " ec_system_ref, message_original, message_converted) values ('I', " + id + ", 'ACCEPTED', sysdate, '" + type + "', 'subject "
				+ id + "', 'S', " + revision + ", '" + acknowledged + "', 'EC', 'original " + id + "', '<?xml version=\"1.0\"?><MsgList Id=\"" + id + "\"/>')";
	}

	/**
	 * Finds the object whose id element holds the message id, then the first ACKNOWLEDGED property
	 * after it, and returns that property's datavalue. This relies on the property coming after
	 * the id in the model XML. The 11 is the length of datavalue=" so that, for datavalue="Ready",
	 * the substring runs from R up to the closing quote.
	 */
	private static String state(String xml, int id) {
		int object = xml.indexOf("<id>" + id + "</id>");
		int ack = xml.indexOf("name=\"ACKNOWLEDGED\"", object);
		int value = xml.indexOf("datavalue=\"", ack) + 11;
		return xml.substring(value, xml.indexOf('"', value));
	}

	/**
	 * The expected states follow each row's handling, revision and acknowledged flag.
	 * Unacknowledged MANUAL at revision 0 (101) and SEMI at revision 2 (103) give Ready. SEMI at
	 * revision 0, AUTO, and an already acknowledged MANUAL row give Loading.
	 */
	@Test
	public void listShowsLoadingOrReadyByHandling() throws Exception {
		String xml = Host.run("model", Host.file("incoming.xml", "<model><arg name='method' value='getIncomingMessage'/></model>"));
		assertEquals("Ready", state(xml, 101));
		assertEquals("Loading", state(xml, 102));
		assertEquals("Ready", state(xml, 103));
		assertEquals("Loading", state(xml, 104));
		assertEquals("Loading", state(xml, 105));
	}

	@Test
	public void acceptAcknowledgesAndRejectMarksNotLoaded() throws Exception {
		// A single template serves both calls: %s is the screen action and %d the MESSAGE_ID.
		String event = "<event><screen><arg name='action' value='%s'/></screen><data><object name='MESSAGE_IN'>"
				+ "<property name='MESSAGE_ID' datavalue='%d'/></object></data></event>";
		assertEquals("status 0", Host.run("action", "com.ec.frmw.mhm.screens.model.ejb.HandleIncomingMessagesAction",
				Host.file("accept.xml", String.format(event, "accept", 106))).trim());
		assertEquals("Y", Host.query("select acknowledged from mhm_msg where message_id = 106"));
		// The reject output is not checked, only its effect: the status becomes NOTLOADED while
		// acknowledged stays N.
		Host.run("action", "com.ec.frmw.mhm.screens.model.ejb.HandleIncomingMessagesAction", Host.file("reject.xml", String.format(event, "reject", 107)));
		assertEquals("NOTLOADED", Host.query("select status from mhm_msg where message_id = 107"));
		assertEquals("N", Host.query("select acknowledged from mhm_msg where message_id = 107"));
	}

	@Test
	public void viewGivesOriginalOrConvertedTextWithItsType() throws Exception {
		String original = Host.run("download", "com.ec.frmw.mhm.screens.model.web.ViewMessage", "SCREEN=INCOMING", "MESSAGE_ID=101", "MESSAGE_TYPE=ORIGINAL");
		assertTrue(original, original.startsWith("Content-Type: text/plain;charset=utf-8"));
		assertTrue(original, original.contains("original 101"));
		String converted = Host.run("download", "com.ec.frmw.mhm.screens.model.web.ViewMessage", "SCREEN=JOURNAL", "MESSAGE_ID=101");
		assertTrue(converted, converted.startsWith("Content-Type: text/xml;charset=utf-8"));
		assertTrue(converted, converted.contains("<MsgList Id=\"101\"/>"));
		// Links an attachment named note.txt to row 101, so the ATTACHMENT download below has a
		// file to return.
		Host.sql("insert into mhm_msg_att values (801, 'note.txt', X'6E6F7465')", "update mhm_msg set attachment_id = 801 where message_id = 101");
		String attachment = Host.run("download", "com.ec.frmw.mhm.screens.model.web.ViewMessage", "SCREEN=JOURNAL", "MESSAGE_ID=101",
				"MESSAGE_TYPE=ATTACHMENT");
		// Checks the exact layout the launcher prints: the Content-Type line, the
		// Content-Disposition line, an empty line, and then the body bytes.
		assertTrue(attachment, attachment.startsWith("Content-Type: text/plain\nContent-Disposition: attachment; filename=note.txt;\n\nnote"));
	}
}
