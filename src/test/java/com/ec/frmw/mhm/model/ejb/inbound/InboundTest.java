/*
 * Drives inbound loading end to end through the launcher: setup registers five inbound message
 * types, and each test inserts mhm_msg rows or files, runs a business action, waits for the
 * inbound queue to drain and checks each row's status and log. All tests share the one database
 * Host boots, so each uses its own message ids.
 */
package com.ec.frmw.mhm.model.ejb.inbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ec.eccore.host.Host;
import com.ec.eccore.host.Launcher;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2, 11, 18 and the validate view of 13, through the launcher. */
public class InboundTest {

	/**
	 * The first placeholder is the message type, the second extra attributes for the Msg element,
	 * given with a leading space, such as a Revision attribute, or empty.
	 */
	private static final String MSG = "<MsgList><Msg Type=\"%s\"%s><Header><Sender ContactCode=\"X\"/><Subject>S</Subject>"
			+ "<Period FromDate=\"2026-01-01T00:00:00\" ToDate=\"2026-01-02T00:00:00\"/></Header><Body>text</Body></Msg></MsgList>";

	@BeforeClass
	public static void rows() throws Exception {
		// The three read-only types differ only in handling; IXSD adds a schema from the test
		// resources and, like ITEST, uses the test loader.
		String readOnly = "com.ec.frmw.mhm.model.ejb.inbound.LoadReadOnlyMessage";
		type("IAUTO", "AUTO", readOnly, null);
		type("ISEMI", "SEMI", readOnly, null);
		type("IMAN", "MANUAL", readOnly, null);
		type("IXSD", "AUTO", "com.ec.frmw.mhm.model.ejb.sample.TestMessageLoader", new File("src/test/resources/revisioned.xsd").toURI().toString());
		type("ITEST", "AUTO", "com.ec.frmw.mhm.model.ejb.sample.TestMessageLoader", null);
	}

	private static void type(String code, String handling, String loader, String xsd) throws Exception {
		// Each type needs an OBJECTS row, a definition, access for ecuser and a version row naming
		// its handling, load job, optional schema and validate job; a null schema is written as
		// the SQL literal null rather than a quoted string.
		Host.sql("insert into objects values ('" + code + "', '" + code + "', 'MESSAGE_DEFINITION', date '2020-01-01', null)",
				"insert into message_definition values ('" + code + "', '" + code + "')", "insert into object_access values ('ecuser', '" + code + "')",
				"insert into message_def_version (object_id, daytime, handling, load_job, xml_schema_url, message_validate_job) values ('" + code
						+ "', date '2020-01-01', '" + handling + "', '" + loader + "', " + (xsd == null ? "null" : "'" + xsd + "'")
						+ ", 'com.ec.frmw.mhm.model.ejb.sample.TestValidateMessageJob')");
	}

	private static String message(int id, String type, int revision, String acknowledged, String revisionAttribute) {
		// Inserts an incoming ACCEPTED row whose converted content is the formatted message and
		// whose log starts as an empty CLOB that loading writes to.
		return "insert into mhm_msg (direction, message_id, status, received_date, msg_type, subject, sender, revision, acknowledged, ec_system_ref,"
				+ " message_converted, log) values ('I', " + id + ", 'ACCEPTED', sysdate, '" + type + "', 'S', 'X', " + revision + ", '" + acknowledged
				+ "', 'EC', '" + String.format(MSG, type, revisionAttribute) + "', empty_clob())";
	}

	private static String status(int id) throws Exception {
		return Host.query("select status from mhm_msg where message_id = " + id);
	}

	@Test
	public void scheduledLoadFetchesByHandlingAndAcknowledgement() throws Exception {
		// The test expects AUTO rows to load at any revision, SEMI rows only at revision 0 or once
		// acknowledged, and MANUAL rows only once acknowledged; 303 and 305 therefore stay
		// ACCEPTED.
		Host.sql(message(301, "IAUTO", 3, "N", ""), message(302, "ISEMI", 0, "N", ""), message(303, "ISEMI", 1, "N", ""),
				message(304, "ISEMI", 1, "Y", ""), message(305, "IMAN", 0, "N", ""), message(306, "IMAN", 0, "Y", ""));
		String result = Host.run("schedule", "com.ec.frmw.mhm.model.ejb.inbound.LoadIncomingMessagesBusinessAction");
		assertTrue(result, result.contains("Message enqueued: 301"));
		Launcher.awaitInbound();
		assertEquals("PROCESSED", status(301));
		assertEquals("PROCESSED", status(302));
		assertEquals("ACCEPTED", status(303));
		assertEquals("PROCESSED", status(304));
		assertEquals("ACCEPTED", status(305));
		assertEquals("PROCESSED", status(306));
		assertTrue(Host.query("select log from mhm_msg where message_id = 301").contains("The message was loaded by user ecuser"));
	}

	@Test
	public void invalidMessageIsNotLoaded() throws Exception {
		// The two rows differ only in the Revision attribute, so the schema check is expected to
		// reject 311 and write the load failure to its log.
		Host.sql(message(311, "IXSD", 0, "N", ""), message(312, "IXSD", 0, "N", " Revision=\"1\""));
		Host.run("action", "com.ec.frmw.mhm.model.ejb.inbound.LoadIncomingMessagesBusinessAction");
		Launcher.awaitInbound();
		assertEquals("NOTLOADED", status(311));
		assertTrue(Host.query("select log from mhm_msg where message_id = 311").contains("Could not load message with messageId 311"));
		assertEquals("PROCESSED", status(312));
	}

	@Test
	public void selfTestRollsBackFailuresAndRetriesRetriable() throws Exception {
		Host.sql(message(1008, "ITEST", 0, "N", ""), message(1009, "ITEST", 0, "N", ""), message(1010, "ITEST", 0, "N", ""));
		String report = Host.run("action", "com.ec.frmw.mhm.model.ejb.sample.TestLoadIncomingMessagesBusinessAction");
		assertTrue(report, report.contains("Result of loading of message 1008, 1009 and 1010"));
		// 1008 is loaded and then rolled back, so its t_temptext row must be gone.
		assertTrue(report, report.contains("SUCCESSESSFUL rollback of message 1008"));
		Launcher.awaitInbound();
		assertEquals("NOTLOADED", status(1008));
		assertNull(Host.query("select text from t_temptext where id = '1008'"));
		assertEquals("NOTLOADED", status(1009));
		String log1009 = Host.query("select log from mhm_msg where message_id = 1009");
		// Two different positions of the same phrase mean the failure was logged at least twice,
		// which is how the retried delivery of 1009 shows up.
		assertTrue(log1009, log1009.indexOf("Could not load") != log1009.lastIndexOf("Could not load"));
		assertEquals("PROCESSED", status(1010));
		assertTrue(Host.query("select text from t_temptext where id = '1010'").startsWith("Loaded message 1010"));
	}

	@Test
	public void filesComeInAndGoOut() throws Exception {
		// The file's parent directory serves as the inbox; the action needs both the inbox and the
		// folder that processed files move to.
		File inbox = new File(Host.file("inbox/m1.xml", String.format(MSG, "IAUTO", " Revision=\"0\""))).getParentFile();
		File processed = new File("target/test-files/processed");
		processed.mkdirs();
		String result = Host.run("action", "com.ec.frmw.mhm.model.ejb.oracle.fileexchange.InboundBusinessExchange", "inbox_dir=" + inbox,
				"inbox_processed=" + processed);
		assertTrue(result, result.contains("1 files processed"));
		assertTrue(new File(processed, "m1.xml").exists());
		// The new row takes its external reference from the file name and the inbound defaults:
		// direction I, ACCEPTED, revision 0, unacknowledged.
		assertEquals("I ACCEPTED IAUTO 0 N", Host.query("select direction || ' ' || status || ' ' || msg_type || ' ' || revision || ' ' || acknowledged"
				+ " from mhm_msg where external_ref = 'm1.xml'"));
		// A path that is not a directory ends the action with status 2 and names the bad setting.
		assertTrue(Host.run("action", "com.ec.frmw.mhm.model.ejb.oracle.fileexchange.InboundBusinessExchange", "inbox_dir=target/none",
				"inbox_processed=" + processed).contains("status 2\n'inbox_dir' not configured well: value 'target/none' is not a directory"));

		File outbox = new File("target/test-files/outbox");
		outbox.mkdirs();
		// outbound rows other tests left for the mailer are set aside: this job writes every prepared row
		Host.sql("update mhm_msg set status = 'SENT' where direction = 'O' and status = 'PREPARED'",
				"insert into mhm_msg (direction, message_id, status, received_date, msg_type, valid_from, ec_system_ref, message_original)"
				+ " values ('O', 321, 'PREPARED', sysdate, 'IAUTO', timestamp '2026-04-01 06:00:00', 'EC', '<MsgList/>')",
				"insert into mhm_msg_dm values (321, 1, 'FILE', '" + outbox.getAbsolutePath() + "')");
		// The written file is named from the message type, id and the date part of valid_from, and
		// the row then moves to ACCEPTED.
		Host.run("action", "com.ec.frmw.mhm.model.ejb.oracle.fileexchange.OutboundBusinessExchange");
		assertTrue(new File(outbox, "IAUTO_321_2026-04-01.xml").exists());
		assertEquals("ACCEPTED", status(321));
	}

	@Test
	public void validateViewRendersTheMessageAsHtml() throws Exception {
		Host.sql("insert into mhm_msg (direction, message_id, status, msg_type, ec_system_ref, message_converted) values ('I', 331, 'PROCESSED',"
				+ " 'IMAN', 'EC', '" + String.format(MSG, "IMAN", "") + "')");
		// Download output is a header block, a blank line, then the body; here the validate job
		// renders type, subject and body as HTML.
		String html = Host.run("download", "com.ec.frmw.mhm.screens.model.web.ValidateMessageDownload", "MESSAGE_ID=331", "SOURCE=INBOUND",
				"MESSAGE_TYPE=IMAN", "DATE_VALID_FROM=2026-01-01T00:00:00");
		assertTrue(html, html.startsWith("Content-Type: text/html"));
		assertTrue(html, html.contains("<h1>IMAN: S</h1>") && html.contains("<pre>text</pre>"));
		// An unknown message id still exits normally; the test only expects the output to end with
		// three newlines.
		assertTrue(Host.run("download", "com.ec.frmw.mhm.screens.model.web.ValidateMessageDownload", "MESSAGE_ID=339", "SOURCE=INBOUND",
				"MESSAGE_TYPE=IMAN", "DATE_VALID_FROM=2026-01-01T00:00:00").endsWith("\n\n\n"));
		// A type with no version row has no validate job, which fails the command.
		assertTrue(Host.runFailing("download", "com.ec.frmw.mhm.screens.model.web.ValidateMessageDownload", "MESSAGE_ID=331", "SOURCE=INBOUND",
				"MESSAGE_TYPE=NOTYPE", "DATE_VALID_FROM=2026-01-01T00:00:00").contains("No validate job for message type NOTYPE"));
	}
}
