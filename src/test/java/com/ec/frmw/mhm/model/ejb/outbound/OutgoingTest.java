/*
 * Exercises outbound messaging: sending through the distribution bean, posting ready messages to
 * broker rows, the free-text screens, generation, object lookup and downloads. Setup creates one
 * company with a sender and a receiver contact, four message types differing in handling,
 * frequency and sender, and distributions that tie them to a set containing the receiver. send
 * runs as the logged-in user and returns the message number, which the other helpers use to read
 * message_out. Rows persist across tests in the shared database, so each test uses its own dates
 * or numbers.
 */
package com.ec.frmw.mhm.model.ejb.outbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ec.eccore.host.Host;
import com.ec.frmw.mhm.model.ejb.util.ECObjectEntityHome;
import com.ec.frmw.mhm.model.ejb.util.ECObjectEntityPK;

import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3, 1, 9, 10, 15 and the outbound downloads of 13, through the launcher and the beans the host calls. */
public class OutgoingTest {

	@BeforeClass
	public static void rows() throws Exception {
		// The receiver's version row carries a first delivery method and address and a second
		// method and path; its EDI row links it to the code the distribution set names.
		Host.sql("insert into objects values ('OCOMP', 'OC', 'COMPANY', date '2020-01-01', null)",
				"insert into objects values ('OSND', 'OSENDER', 'COMPANY_CONTACT', date '2020-01-01', null)",
				"insert into objects values ('ORCV', 'ORECEIVER', 'COMPANY_CONTACT', date '2020-01-01', null)",
				"insert into company_contact values ('OSND', 'OSENDER', 'OCOMP')", "insert into company_contact values ('ORCV', 'ORECEIVER', 'OCOMP')",
				"insert into object_version (object_id, daytime, name) values ('OCOMP', date '2020-01-01', 'Out Company')",
				"insert into object_version (object_id, daytime, name) values ('OSND', date '2020-01-01', 'Sender Desk')",
				"insert into object_version values ('ORCV', date '2020-01-01', null, 'Receiver Desk', 'SMTP', 'rcv@example.com', 'FILE', 'target/outbox')",
				"insert into company_contact_edi values ('ORCV', 'EDI1', 'SUB1')");
		// Frequency decides how far the period end lies past the start, and ONOSND has no sender,
		// so the default-sender property decides.
		type("OAUTO", "AUTO", "DAY", "OSND");
		type("OSEMI", "SEMI", "WEEK", "OSND");
		type("OMAN", "MANUAL", "MONTH", "OSND");
		type("ONOSND", "AUTO", "DAY", null);
		// Distributions 51 and 55 both serve OAUTO and differ only in parameters, so the parameter
		// map given when sending decides between them; 55 also has a free-text template that the
		// screens overwrite.
		Host.sql("insert into message_distribution values (51, 'OAUTO', 'XML')", "insert into message_distr_param values (51, 'SUBJECT', 'Daily')",
				"insert into message_distr_param values (51, 'AREA', 'North')", "insert into message_distr_conn values (51, 'OSET')",
				"insert into distribution_set_contact values ('OSET', 'TO', 'EDI1', 'ORCV', null)",
				"insert into message_distribution values (52, 'OSEMI', 'XML')", "insert into message_distr_conn values (52, 'OSET')",
				"insert into message_distribution values (53, 'OMAN', 'XML')", "insert into message_distr_conn values (53, 'OSET')",
				"insert into message_distribution values (54, 'ONOSND', 'XML')", "insert into message_distr_conn values (54, 'OSET')",
				"insert into message_distribution values (55, 'OAUTO', 'XML')", "insert into message_distr_param values (55, 'SUBJECT', 'Free')",
				"insert into message_distr_conn values (55, 'OSET')", "insert into msg_free_text_template values ('OAUTO', 'Free', 'old text that is long', null)");
	}

	private static void type(String code, String handling, String frequency, String sender) throws Exception {
		// The generate job and XML format are the same for every type, so the types differ only in
		// handling, frequency and sender.
		Host.sql("insert into objects values ('" + code + "', '" + code + "', 'MESSAGE_DEFINITION', date '2020-01-01', null)",
				"insert into message_definition values ('" + code + "', '" + code + "')", "insert into message_format values ('" + code + "', 'XML', 'Y')",
				"insert into message_def_version (object_id, daytime, handling, frequency, subject, company_contact_id, generate_job) values ('" + code
						+ "', date '2020-01-01', '" + handling + "', '" + frequency + "', 'Subject " + code + "', "
						+ (sender == null ? "null" : "'" + sender + "'") + ", 'com.ec.frmw.mhm.model.ejb.sample.TestMessageGenerator')");
	}

	private static int send(String type, Map<String, String> params, String from, IMessageAttachment attachment) throws Exception {
		// Lookup and both calls run inside a login as the configured user; the distribution list
		// is attached first, then sendMessage writes the message and returns its number.
		return Host.asUser(() -> {
			MessageDistribution distribution = (MessageDistribution) new InitialContext().lookup(MessageDistribution.JNDI_APP_NAME);
			Message msg = new Message();
			msg.getHeader().setPeriodFromDate(from);
			if (attachment != null) {
				msg.addAttachment(attachment);
			}
			// params may be null, which in these tests selects the type's distribution that has no
			// parameters.
			distribution.addDistributionList(msg, params, type);
			return distribution.sendMessage(msg);
		});
	}

	/** The parameters of distribution 51. */
	private static Map<String, String> dailyNorth() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("SUBJECT", "Daily");
		params.put("AREA", "North");
		return params;
	}

	private static String out(int no, String column) throws Exception {
		return Host.query("select " + column + " from message_out where message_no = " + no);
	}

	@Test
	public void sendWritesMessageRecipientsAndAttachment() throws Exception {
		int no = send("OAUTO", dailyNorth(), "2026-05-01T06:00:00", new MessageAttachment("a.txt", "abc".getBytes()));
		assertEquals("Y", out(no, "acknowledge_ind"));
		assertEquals("READY", out(no, "transmit_status"));
		assertEquals("OSND", out(no, "company_contact_id"));
		// DAY frequency puts the period end one day after the start, here 06:00 on the next day.
		assertEquals("2026-05-02 06:00:00", out(no, "valid_to_date"));
		assertTrue(out(no, "message_draft").contains("<Subject>Subject OAUTO</Subject>"));
		// The recipient row joins the contact with both delivery methods from its version row and
		// the first address.
		assertEquals("ORCV TO SMTP FILE rcv@example.com", Host.query("select object_id || ' ' || recipient_type || ' ' || delivery_method || ' '"
				+ " || delivery_method_2 || ' ' || delivery_address from dv_recipient where message_no = " + no));
		// rawtohex lets the stored bytes be compared as hex text against the attachment content.
		assertEquals("a.txt 616263", Host.query("select file_name || ' ' || rawtohex(attachment) from message_attachment where message_no = " + no));
	}

	@Test
	public void handlingSetsAcknowledgeAndToDateByFrequency() throws Exception {
		// A start ending in Z keeps its Z in the draft, and WEEK moves the end seven days later.
		int semi = send("OSEMI", null, "2026-06-01T06:00:00Z", null);
		assertEquals("Y", out(semi, "acknowledge_ind"));
		assertEquals("2026-06-08T06:00:00Z", draftPeriodTo(semi));
		// The same type and period sent again is expected to come back unacknowledged.
		int duplicate = send("OSEMI", null, "2026-06-01T06:00:00Z", null);
		assertEquals("N", out(duplicate, "acknowledge_ind"));
		int manual = send("OMAN", null, "2026-01-31T06:00:00", null);
		assertEquals("N", out(manual, "acknowledge_ind"));
		// MONTH from day 31 clamps to the last day of the shorter next month instead of running
		// past it.
		assertEquals("2026-02-28 06:00:00", out(manual, "valid_to_date"));
	}

	private static String draftPeriodTo(int no) throws Exception {
		String draft = out(no, "message_draft");
		// The index after the opening quote, eight characters past the match, is where the date
		// starts; the next quote ends it.
		int at = draft.indexOf("ToDate=\"") + 8;
		return draft.substring(at, draft.indexOf('"', at));
	}

	@Test
	public void distributionMustMatchAllItsParameters() throws Exception {
		// Distribution 51 also needs AREA and 55 has another SUBJECT, so a map with only
		// SUBJECT=Daily matches neither.
		Map<String, String> params = new HashMap<String, String>();
		params.put("SUBJECT", "Daily");
		try {
			send("OAUTO", params, "2026-05-01T06:00:00", null);
			fail("matched a distribution with another parameter set");
		} catch (DistributionListNotFoundException e) {
			assertEquals("Distribution list not found", e.getMessage());
		}
	}

	@Test
	public void missingSenderIsRefused() throws Exception {
		// NOBODY is not a contact code, so the fallback sender cannot be resolved and sending is
		// refused; clearing the property in finally keeps it from reaching other tests.
		System.setProperty("/com/ec/frmw/mhm/DEFAULT_MESSAGE_SENDER", "NOBODY");
		try {
			send("ONOSND", null, "2026-05-01T06:00:00", null);
			fail("sent without a sender");
		} catch (MalformedMessageException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unable to find object_id for Message Contact code: NOBODY"));
		} finally {
			System.clearProperty("/com/ec/frmw/mhm/DEFAULT_MESSAGE_SENDER");
		}
		System.setProperty("/com/ec/frmw/mhm/DEFAULT_MESSAGE_SENDER", "OSENDER");
		try {
			// With a real contact code as default, the sender is resolved to that contact's object
			// id.
			assertEquals("OSND", out(send("ONOSND", null, "2026-05-01T06:00:00", null), "company_contact_id"));
		} finally {
			System.clearProperty("/com/ec/frmw/mhm/DEFAULT_MESSAGE_SENDER");
		}
	}

	@Test
	public void postTurnsReadyMessagesIntoBrokerRows() throws Exception {
		int no = send("OAUTO", dailyNorth(), "2026-07-01T06:00:00", new MessageAttachment("p.txt", "xyz".getBytes()));
		int broken = send("OAUTO", dailyNorth(), "2026-07-02T06:00:00", null);
		int noDraft = send("OAUTO", dailyNorth(), "2026-07-03T06:00:00", null);
		int noContent = send("OAUTO", dailyNorth(), "2026-07-04T06:00:00", new MessageAttachment("e.txt", "e".getBytes()));
		// Three messages are broken after sending: a draft that is not XML, no draft, and an
		// attachment without content.
		Host.sql("update message_out set message_draft = 'this is not xml' where message_no = " + broken,
				"update message_out set message_draft = null where message_no = " + noDraft,
				"update message_attachment set attachment = null where message_no = " + noContent);
		// Posting still ends with status 0 although three messages fail; each failure becomes an
		// ERROR broker row whose external reference is the message number.
		assertEquals("status 0", Host.run("schedule", "com.ec.frmw.mhm.model.ejb.outbound.PostOutgoingMessagesBusinessAction").trim());
		for (int failed : new int[] { broken, noDraft, noContent }) {
			assertEquals("ERROR", Host.query("select status from mhm_msg where direction = 'O' and external_ref = '" + failed + "'"));
		}
		assertEquals("TRANSMITTED", out(no, "transmit_status"));
		String id = Host.query("select message_id from mhm_msg where direction = 'O' and external_ref = '" + no + "'");
		// The broker row keeps the receiver's contact code, the first delivery method becomes
		// priority 1, and the attachment bytes are copied over.
		assertEquals("PREPARED OAUTO ORECEIVER", Host.query("select status || ' ' || msg_type || ' ' || recipient from mhm_msg where message_id = " + id));
		assertEquals("SMTP rcv@example.com", Host.query("select method || ' ' || address from mhm_msg_dm where priority = 1 and message_id = " + id));
		assertEquals("p.txt 78797a", Host.query("select attachment_name || ' ' || rawtohex(attachment) from mhm_msg_att a join mhm_msg m"
				+ " on m.attachment_id = a.attachment_id where m.message_id = " + id));
		assertTrue(Host.query("select message_original from mhm_msg where message_id = " + id).contains("ContactCode=\"ORECEIVER\""));
	}

	@Test
	public void freeTextIsSavedAndSent() throws Exception {
		// An event with no TEMPLATE property saves the template as a single space, which the
		// brackets around it make visible.
		assertEquals("status 0", Host.run("action", "com.ec.frmw.mhm.screens.model.ejb.SaveFreeTextAction", Host.file("notext.xml",
				"<event><data><object name='FT'/></data></event>"), "RetrieveArgs.subject.SUBJECT=Free", "RetrieveArgs.subject.OBJECT_ID=OAUTO").trim());
		assertEquals("[ ]", Host.query("select '[' || template || ']' from msg_free_text_template where subject = 'Free'"));
		String event = Host.file("freetext.xml", "<event><data><object name='FT'><property name='TEMPLATE' datavalue='New text'/></object></data></event>");
		Host.run("action", "com.ec.frmw.mhm.screens.model.ejb.SaveFreeTextAction", event, "RetrieveArgs.subject.SUBJECT=Free",
				"RetrieveArgs.subject.OBJECT_ID=OAUTO");
		// Saving again records the logged-in user as the last updater.
		assertEquals("New text ecuser", Host.query("select template || ' ' || last_updated_by from msg_free_text_template where subject = 'Free'"));
		// Sending the saved template puts it in the body of a new outgoing message and stores
		// add_comment as its comments.
		assertTrue(Host.run("action", "com.ec.frmw.mhm.screens.model.ejb.SendFreeTextAction", event, "RetrieveArgs.nav.SUBJECT=Free",
				"RetrieveArgs.nav.MESSAGE_TYPE=OAUTO", "add_comment=see").contains("Message sent"));
		assertTrue(Host.query("select message_draft from message_out where subject = 'Free' and comments = 'see'").contains("<Body>New text</Body>"));
	}

	@Test
	public void generationCountsPerTypeAndReportsMissingJob() throws Exception {
		// Each generated row names a type, a start and distribution 53; the unit conversion row
		// below is tied to that distribution.
		String row = "<object name='G'><property name='MESSAGE_TYPE' datavalue='%s'/><property name='DAYTIME' datavalue='2026-08-01T06:00:00'/>"
				+ "<property name='MESSAGE_DISTRIBUTION_NO' datavalue='53'/></object>";
		Host.sql("insert into objects values ('OREAD', 'OREAD', 'MESSAGE_DEFINITION', date '2020-01-01', null)",
				"insert into message_definition values ('OREAD', 'OREAD')", "insert into message_def_version (object_id, daytime, generate_job)"
						+ " values ('OREAD', date '2020-01-01', 'com.ec.frmw.mhm.model.ejb.sample.TestMessageGenerationAction')",
				"insert into msg_type_unit_conversion values (53, 'VOLUME', 'SM3', 2, date '2020-01-01')");
		String result = Host.run("action", "com.ec.frmw.mhm.screens.model.ejb.MessagesGenerationAction", Host.file("generate.xml",
				"<event><businessAction><arg name='REMARK' value='generated'/></businessAction><data>" + String.format(row, "OMAN")
						+ String.format(row, "NOTYPE") + String.format(row, "OREAD") + "</data></event>"));
		// One row of three fails, so the command ends with status 1, names the type without a
		// generate job and still counts successes per type.
		assertTrue(result, result.startsWith("status 1"));
		assertTrue(result, result.contains("NOTYPE is missing generate job"));
		assertTrue(result, result.contains("2 of 3 messages have been successfully generated"));
		assertTrue(result, result.contains("Successfully generated 1 messages with message type = OMAN"));
		assertTrue(result, result.contains("Successfully generated 1 messages with message type = OREAD"));
		// The REMARK argument of the business action reaches the generated draft.
		assertTrue(Host.query("select message_draft from message_out where message_distribution_no = 53").contains("Remark: generated"));
	}

	@Test
	public void objectLookupByCodeAndById() throws Exception {
		// findByObjectCode takes class, code and a date; before the object's start date there is
		// no match and the call fails.
		assertEquals("[OMAN]", Host.run("call", "java:global/ec-app/frmw-mhm/ECObjectEJB", "findByObjectCode", "MESSAGE_DEFINITION", "OMAN",
				"2026-01-01T00:00:00").trim());
		assertTrue(Host.runFailing("call", "java:global/ec-app/frmw-mhm/ECObjectEJB", "findByObjectCode", "MESSAGE_DEFINITION", "OMAN",
				"2019-12-31T00:00:00").contains("Cannot find object id"));
		assertEquals("COMPANY_CONTACT", Host.run("call", "java:global/ec-app/frmw-mhm/ECObjectEJB", "getClassName", "ORCV").trim());
		assertEquals("ORECEIVER", Host.run("call", "java:global/ec-app/frmw-mhm/ECObjectEJB", "getObjectCode", "ORCV").trim());
		// The entity home returns the entity for a key, and two lookups of the same key must be
		// identical in the EJB sense.
		String entity = Host.run("call", "java:global/ec-app/frmw-mhm/com.ec.frmw.mhm.ECObjectEntity", "findByPrimaryKey", "ORCV");
		assertTrue(entity, entity.contains("ObjectCode=ORECEIVER") && entity.contains("ClassName=COMPANY_CONTACT"));
		assertTrue(Host.asUser(() -> {
			ECObjectEntityHome home = (ECObjectEntityHome) new InitialContext().lookup("java:global/ec-app/frmw-mhm/com.ec.frmw.mhm.ECObjectEntity");
			return home.findByPrimaryKey(new ECObjectEntityPK("ORCV")).isIdentical(home.findByPrimaryKey(new ECObjectEntityPK("ORCV")));
		}));
	}

	@Test
	public void downloadsGiveDraftAndAttachment() throws Exception {
		int no = send("OAUTO", dailyNorth(), "2026-09-01T06:00:00", new MessageAttachment("d.bin", "DATA".getBytes()));
		String draft = Host.run("download", "com.ec.frmw.mhm.screens.model.web.MessageOutDownload", "MESSAGE_NO=" + no);
		assertTrue(draft, draft.startsWith("Content-Type: text/xml") && draft.contains("<Period FromDate=\"2026-09-01T06:00:00\""));
		// The download.mode property switches the download to stream mode; either way the draft
		// XML comes back, and the property is cleared so other tests get the default.
		System.setProperty("download.mode", "stream");
		try {
			assertTrue(Host.run("download", "com.ec.frmw.mhm.screens.model.web.MessageOutDownload", "MESSAGE_NO=" + no).contains("<MsgList>"));
		} finally {
			System.clearProperty("download.mode");
		}
		String attachment = Host.run("download", "com.ec.frmw.mhm.screens.model.web.MessageOutAttachmentDownload", "MESSAGE_NO=" + no);
		// The attachment download sends its file name in Content-Disposition, then the raw bytes
		// after a blank line.
		assertTrue(attachment, attachment.contains("Content-Disposition: attachment;filename=d.bin\n\nDATA"));
	}
}
