/*
 * Runs the mailer actions through the launcher against the SMTP server it starts: each test
 * inserts outbound rows with delivery methods and attachments, runs one action, then reads the
 * mails the server received and the status each row ends in.
 */
package com.ec.frmw.mhm.model.ejb.oracle.mailexchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ec.eccore.host.Host;

import org.junit.Test;

/** Jobs 12 and 17: mails through the SMTP server the launcher starts. */
public class MailTest {

	private static String outbound(int id, String status, String subject, Integer attachment, String address) {
		// Returns two statements joined by a semicolon in one string, the mhm_msg row and its
		// first SMTP delivery method; a null attachment id or address is concatenated as the SQL
		// literal null.
		return "insert into mhm_msg (direction, message_id, status, received_date, msg_type, subject, attachment_id, ec_system_ref, message_original, log)"
				+ " values ('O', " + id + ", '" + status + "', sysdate, 'MAILT', '" + subject + "', " + attachment + ", 'EC', 'Body of " + id
				+ "', empty_clob());" + "insert into mhm_msg_dm values (" + id + ", 1, 'SMTP', " + (address == null ? "null" : "'" + address + "'") + ")";
	}

	@Test
	public void mailerSendsPreparedMailsAndMarksFailures() throws Exception {
		// Message type MAILT has a sender contact with a delivery address, and the attachment
		// named after report 77 is linked to a generated report whose format supplies its file
		// extension.
		Host.sql("insert into objects values ('MAILT', 'MAILT', 'MESSAGE_DEFINITION', date '2020-01-01', null)",
				"insert into message_definition values ('MAILT', 'MAILT')",
				"insert into message_def_version (object_id, daytime, handling, company_contact_id) values ('MAILT', date '2020-01-01', 'AUTO', 'MSND')",
				"insert into company_contact values ('MSND', 'MSENDER', null)",
				"insert into object_version (object_id, daytime, name, delivery_address) values ('MSND', date '2020-01-01', 'Mail Desk', 'desk@example.com')",
				"insert into mhm_msg_att values (601, 'report.pdf', X'25504446')", "insert into mhm_msg_att values (602, 'REPORT 77', X'612C62')",
				"insert into tv_report_generated values ('77', 'GENERATED', 'csv')",
				outbound(601, "PREPARED", "With attachment", 601, "to@example.com"), outbound(602, "ACCEPTED", "Plain", null, "plain@example.com"),
				outbound(603, "PREPARED", "Report", 602, "rep@example.com"), outbound(604, "PREPARED", "Nowhere", null, null),
				"insert into mhm_msg_att values (603, 'attachment', X'61')", outbound(605, "PREPARED", "Plain name", 603, "name@example.com"),
				outbound(606, "PREPARED", "No body", null, "empty@example.com"), "update mhm_msg set message_original = null where message_id = 606");
		String result = Host.run("action", "com.ec.frmw.mhm.model.ejb.oracle.mailexchange.MessageMailerAction");
		// Only 604, which has no delivery address, is expected to fail; 602 is sent though its
		// status is ACCEPTED rather than PREPARED, and 606 is sent with a null body.
		assertTrue(result, result.contains("Mails failed: 1"));
		String mails = Host.mails();
		assertTrue(mails, mails.contains("MAIL to to@example.com: With attachment\n\nATTACHMENT report.pdf"));
		assertTrue(mails, mails.contains("MAIL to plain@example.com: Plain\nBody of 602"));
		// An attachment named after a report takes the report's format as extension, and a name
		// without one gets .txt.
		assertTrue(mails, mails.contains("MAIL to rep@example.com: Report\n\nATTACHMENT REPORT 77.csv"));
		assertTrue(mails, mails.contains("MAIL to name@example.com: Plain name\n\nATTACHMENT attachment.txt"));
		assertEquals("SENT", Host.query("select status from mhm_msg where message_id = 606"));
		assertEquals("SENT", Host.query("select status from mhm_msg where message_id = 601"));
		assertEquals("SENT", Host.query("select status from mhm_msg where message_id = 602"));
		assertEquals("ERROR", Host.query("select status from mhm_msg where message_id = 604"));
		// The missing address is written to the row's log as well as setting ERROR.
		assertTrue(Host.query("select log from mhm_msg where message_id = 604").contains("Delivery address is missing."));
	}

	@Test
	public void sampleMailerSendsFromTheSampleTables() throws Exception {
		Host.sql("insert into z_msg_out (message_id, status, subject, delivery_method_1, delivery_address_1, message_converted, attachment_name, attachment, log)"
				+ " values (611, 'PREPARED', 'Sample mail', 'SMTP', 'sample@example.com', 'Sample body', 'data.txt', X'6869', empty_clob())",
				"insert into z_msg_out (message_id, status, subject, delivery_method_1, delivery_address_1, message_converted, attachment_name, attachment, log)"
				+ " values (612, 'PREPARED', 'Sample plain', 'SMTP', 'plain@example.com', 'Plain body', 'summary', X'6869', empty_clob())");
		// The property swaps in the broker mockup for this run only and is cleared in finally,
		// since system properties are shared by every test in the JVM.
		System.setProperty("/com/ec/frmw/mhm/MSG_BROKER_CLASS", "com.ec.frmw.mhm.model.ejb.sample.MessageBrokerMockup");
		try {
			assertTrue(Host.run("action", "com.ec.frmw.mhm.model.ejb.sample.MessageMailerMockupAction").contains("Mails failed: 0"));
		} finally {
			System.clearProperty("/com/ec/frmw/mhm/MSG_BROKER_CLASS");
		}
		String mails = Host.mails();
		assertTrue(mails, mails.contains("MAIL to sample@example.com: Sample mail\nSample body"));
		assertTrue(mails, mails.contains("ATTACHMENT data.txt"));
		// As in the main mailer, an attachment name without an extension is sent with .txt
		// appended.
		assertTrue(mails, mails.contains("MAIL to plain@example.com: Sample plain\nPlain body\nATTACHMENT summary.txt"));
		assertEquals("SENT", Host.query("select status from z_msg_out where message_id = 611"));
	}
}
