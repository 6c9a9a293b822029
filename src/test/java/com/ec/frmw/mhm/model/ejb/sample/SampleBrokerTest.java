/*
 * Runs the message-handling flows with the sample broker in place of the default one. A system
 * property names MessageBrokerMockup as the broker class, and the setup inserts one message type,
 * ZTYPE, with a sender and a receiver contact of one company. Outgoing messages are built through
 * the distribution bean, posted, and read back from z_msg_out. Incoming rows are written straight
 * into z_msg_in and taken through listing, accept, reject and load. The journal, alert and
 * value-mapping screens are then driven through the host's model, action and download entry
 * points, and the checks read either the z_msg_* tables or the screens' output.
 */
package com.ec.frmw.mhm.model.ejb.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ec.eccore.host.Host;
import com.ec.eccore.host.Launcher;
import com.ec.frmw.mhm.model.ejb.outbound.Message;
import com.ec.frmw.mhm.model.ejb.outbound.MessageAttachment;
import com.ec.frmw.mhm.model.ejb.outbound.MessageDistribution;
import com.ec.frmw.mhm.model.ejb.outbound.Recipient;
import com.ec.frmw.mhm.model.ejb.outbound.RecipientList;

import javax.naming.InitialContext;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 16: the sample broker as the configured broker, on the z_msg_* tables. */
public class SampleBrokerTest {

	/**
	 * Converted body stored in every z_msg_in row that in() builds: type ZTYPE, revision 0, a
	 * subject and a one-day period, so loading has a parseable message.
	 */
	private static final String MSG = "<MsgList><Msg Type=\"ZTYPE\" Revision=\"0\"><Header><Subject>S</Subject>"
			+ "<Period FromDate=\"2026-01-01T00:00:00\" ToDate=\"2026-01-02T00:00:00\"/></Header></Msg></MsgList>";

	@BeforeClass
	public static void configure() throws Exception {
		// Set before any bean lookup so the broker class is taken from this property; restore()
		// removes it after the class so it does not carry over to other test classes in the same
		// JVM.
		System.setProperty("/com/ec/frmw/mhm/MSG_BROKER_CLASS", "com.ec.frmw.mhm.model.ejb.sample.MessageBrokerMockup");
		// ZTYPE names TestMessageLoader as its load job and ZSND as its sender contact; ZRCV is
		// the only contact given a delivery method and address, and those are what the post test
		// expects copied into z_msg_out.
		Host.sql("insert into objects values ('ZTYPE', 'ZTYPE', 'MESSAGE_DEFINITION', date '2020-01-01', null)",
				"insert into message_definition values ('ZTYPE', 'ZTYPE')", "insert into message_format values ('ZTYPE', 'XML', 'Y')",
				"insert into message_def_version (object_id, daytime, handling, frequency, company_contact_id, load_job) values ('ZTYPE',"
						+ " date '2020-01-01', 'MANUAL', 'DAY', 'ZSND', 'com.ec.frmw.mhm.model.ejb.sample.TestMessageLoader')",
				"insert into objects values ('ZCOMP', 'ZC', 'COMPANY', date '2020-01-01', null)",
				"insert into objects values ('ZSND', 'ZSENDER', 'COMPANY_CONTACT', date '2020-01-01', null)",
				"insert into objects values ('ZRCV', 'ZRECEIVER', 'COMPANY_CONTACT', date '2020-01-01', null)",
				"insert into company_contact values ('ZSND', 'ZSENDER', 'ZCOMP')", "insert into company_contact values ('ZRCV', 'ZRECEIVER', 'ZCOMP')",
				"insert into object_version (object_id, daytime, name) values ('ZCOMP', date '2020-01-01', 'Z Company')",
				"insert into object_version (object_id, daytime, name) values ('ZSND', date '2020-01-01', 'Z Sender')",
				"insert into object_version (object_id, daytime, name, delivery_method, delivery_address) values ('ZRCV', date '2020-01-01', 'Z Receiver',"
						+ " 'SMTP', 'z@example.com')");
	}

	@AfterClass
	public static void restore() {
		System.clearProperty("/com/ec/frmw/mhm/MSG_BROKER_CLASS");
	}

	/**
	 * Builds one z_msg_in insert for the id: received now, subject 'Z <id>', original body
	 * 'original <id>' and an empty log, so a test can find the row by id and match its original
	 * text; status and acknowledged go in between single quotes and must not contain one.
	 */
	private static String in(int id, String status, String acknowledged) {
		return "insert into z_msg_in (message_id, status, received_date, msg_type, subject, sender, revision, acknowledged, message_converted,"
				+ " message_original, log) values (" + id + ", '" + status + "', sysdate, 'ZTYPE', 'Z " + id + "', 'ZS', 0, '" + acknowledged + "', '"
				+ MSG + "', 'original " + id + "', empty_clob())";
	}

	@Test
	public void postWritesTheSampleOutbox() throws Exception {
		// The message is built and sent inside Host.asUser, which returns the number from
		// sendMessage; that number is matched as text against z_msg_out.external_ref below.
		int no = Host.asUser(() -> {
			MessageDistribution distribution = (MessageDistribution) new InitialContext().lookup(MessageDistribution.JNDI_APP_NAME);
			Message msg = new Message();
			msg.setTypeId("ZTYPE");
			msg.getHeader().setSubject("Sample post");
			msg.getHeader().setPeriodFromDate("2026-02-01T00:00:00");
			// The list is set first because the next line adds to whatever getRecipientList
			// returns.
			msg.getHeader().setRecipientList(new RecipientList());
			msg.getHeader().getRecipientList().addRecipient(new Recipient("TO", "ZRCV", null));
			msg.setAcknowledged(true);
			// The two bytes of "zz" come back as hex 7a7a in the z_msg_out check below.
			msg.addAttachment(new MessageAttachment("z.txt", "zz".getBytes()));
			return distribution.sendMessage(msg);
		});
		// Marks the sent message acknowledged and adds 9701, whose draft is not XML, for the same
		// receiver, so one posting run handles a good and a bad draft together.
		Host.sql("update message_out set acknowledge_ind = 'Y' where message_no = " + no,
				"insert into message_out (message_no, acknowledge_ind, transmit_status, message_draft) values (9701, 'Y', 'READY', 'this is not xml')",
				"insert into recipient (message_no, object_id, recipient_type) values (9701, 'ZRCV', 'TO')");
		Host.run("action", "com.ec.frmw.mhm.model.ejb.outbound.PostOutgoingMessagesBusinessAction");
		// The good draft reaches TRANSMITTED, and its z_msg_out row is PREPARED with the
		// receiver's delivery method, address, attachment name and bytes joined by spaces; the
		// unparseable 9701 gets an ERROR row instead.
		assertEquals("TRANSMITTED", Host.query("select transmit_status from message_out where message_no = " + no));
		assertEquals("PREPARED SMTP z@example.com z.txt 7a7a", Host.query("select status || ' ' || delivery_method_1 || ' ' || delivery_address_1 || ' '"
				+ " || attachment_name || ' ' || rawtohex(attachment) from z_msg_out where external_ref = '" + no + "'"));
		assertEquals("ERROR", Host.query("select status from z_msg_out where external_ref = '9701'"));
		// Draft 9702 parses as XML, but its period start is free text, so posting fails, and the
		// failure output must name the bad value.
		Host.sql("insert into message_out (message_no, acknowledge_ind, transmit_status, message_draft) values (9702, 'Y', 'READY', '<MsgList><Msg Type=\"ZTYPE\">"
				+ "<Header><Sender CompanyNumber=\"1\"/><RecipientList/><Period FromDate=\"first of May\" ToDate=\"\"/></Header></Msg></MsgList>')",
				"insert into recipient (message_no, object_id, recipient_type) values (9702, 'ZRCV', 'TO')");
		try {
			assertTrue(Host.runFailing("action", "com.ec.frmw.mhm.model.ejb.outbound.PostOutgoingMessagesBusinessAction").contains("first of May"));
		} finally {
			// Moves 9702 off READY even when the assertion fails, so a later posting run does not
			// meet the same failing draft again.
			Host.sql("update message_out set transmit_status = 'FAILED' where message_no = 9702");
		}
	}

	@Test
	public void incomingListAcceptAndLoad() throws Exception {
		// Two accepted, unacknowledged inbound rows: 701 takes the accept-and-load path and 702 is
		// rejected.
		Host.sql(in(701, "ACCEPTED", "N"), in(702, "ACCEPTED", "N"));
		String list = Host.run("model", Host.file("zincoming.xml", "<model><arg name='method' value='getIncomingMessage'/></model>"));
		// An ACCEPTED row is expected to be shown with the display value Ready.
		assertTrue(list, list.contains("<id>701</id>") && list.contains("datavalue=\"Ready\""));
		// Event for HandleIncomingMessagesAction: %s is the screen action and %d the MESSAGE_ID of
		// the single object.
		String event = "<event><screen><arg name='action' value='%s'/></screen><data><object name='Z'>"
				+ "<property name='MESSAGE_ID' datavalue='%d'/></object></data></event>";
		Host.run("action", "com.ec.frmw.mhm.screens.model.ejb.HandleIncomingMessagesAction", Host.file("zaccept.xml", String.format(event, "accept", 701)));
		Host.run("action", "com.ec.frmw.mhm.screens.model.ejb.HandleIncomingMessagesAction", Host.file("zreject.xml", String.format(event, "reject", 702)));
		assertEquals("REJECTED", Host.query("select status from z_msg_in where message_id = 702"));
		// Loading only reports that 701 was enqueued, so PROCESSED is checked after
		// Launcher.awaitInbound returns.
		assertTrue(Host.run("action", "com.ec.frmw.mhm.model.ejb.inbound.LoadIncomingMessagesBusinessAction").contains("Message enqueued: 701"));
		Launcher.awaitInbound();
		assertEquals("PROCESSED", Host.query("select status from z_msg_in where message_id = 701"));
		String log = Host.query("select log from z_msg_in where message_id = 701");
		// The enqueue and the load each append a line naming the acting user to the row's log, in
		// that order.
		assertTrue(log, log.contains("The message was enqueued by user ecuser\nThe message was loaded by user ecuser\n"));
	}

	@Test
	public void journalBoundsTheDaysAndFindsDerivedInbound() throws Exception {
		// Two processed inbound rows with the same validity; the %d is the day digit of the
		// received time, so 731 arrives on the first day, 732 on the second, and 732 names 731 in
		// derived_from.
		String row = "insert into mhm_msg (direction, message_id, status, received_date, msg_type, valid_from, valid_to, revision, derived_from,"
				+ " ec_system_ref) values ('I', %d, 'PROCESSED', timestamp '2025-06-0%d 10:00:00', 'ZTYPE', date '2025-06-01', date '2025-06-02', 0, %s, 'EC')";
		Host.sql(String.format(row, 731, 1, "null"), String.format(row, 732, 2, "731"));
		String config = Host.file("zjournal.xml", "<model><arg name='method' value='journalGetMessages'/></model>");
		// With both date bounds on the first day, 731 is listed but 732, received the next day, is
		// not.
		String day = Host.run("model", config, "RetrieveArgs.nav.FROMDATE=2025-06-01", "RetrieveArgs.nav.TODATE=2025-06-01", "RetrieveArgs.nav.VALIDFROM=2020-01-01",
				"RetrieveArgs.nav.VALIDTO=2020-01-01", "RetrieveArgs.nav.SENDER=", "RetrieveArgs.nav.RECIPIENT=", "RetrieveArgs.nav.SUBJECT=");
		assertTrue(day, day.contains("<id>731</id>") && !day.contains("<id>732</id>"));
		// Widening TODATE by a day and asking for inbound derived messages lists the derived row
		// 732 and its source 731.
		String derived = Host.run("model", config, "RetrieveArgs.nav.FROMDATE=2025-06-01", "RetrieveArgs.nav.TODATE=2025-06-02", "RetrieveArgs.nav.DIRECTION=IN",
				"RetrieveArgs.nav.DERIVED_FROM=Y", "RetrieveArgs.nav.SENDER=", "RetrieveArgs.nav.RECIPIENT=", "RetrieveArgs.nav.SUBJECT=");
		assertTrue(derived, derived.contains("<id>731</id>") && derived.contains("<id>732</id>"));
	}

	@Test
	public void journalLogAlertsAndValueMapping() throws Exception {
		// One NOTLOADED and one ERROR inbound row, both unacknowledged, which the alert list must
		// include.
		Host.sql(in(711, "NOTLOADED", "N"), in(712, "ERROR", "N"));
		String alerts = Host.run("model", Host.file("zalerts.xml", "<model><arg name='method' value='getMessageAlerts'/></model>"));
		assertTrue(alerts, alerts.contains("<id>711</id>") && alerts.contains("<id>712</id>"));
		// Acknowledging 711 puts ACKNOWLEDGED in front of its status, giving
		// ACKNOWLEDGEDNOTLOADED.
		Host.run("action", "com.ec.frmw.mhm.screens.model.ejb.JournalMessageAction", Host.file("zack.xml", "<event><screen>"
				+ "<arg name='method' value='journalIssueAcknowledged'/></screen><data><object name='J'><property name='MESSAGE_ID' datavalue='711'/>"
				+ "</object></data></event>"));
		assertEquals("ACKNOWLEDGEDNOTLOADED", Host.query("select status from z_msg_in where message_id = 711"));
		// The alert-screen download with MESSAGE_TYPE ORIGINAL returns the message_original text
		// written by in().
		assertTrue(Host.run("download", "com.ec.frmw.mhm.screens.model.web.ViewMessage", "SCREEN=ALERT", "MESSAGE_TYPE=ORIGINAL",
				"MESSAGE_ID=712").contains("original 712"));

		// Category ZCAT starts with source values A and A2, both mapped to target X, for the save
		// below to modify.
		Host.sql("insert into z_message_value_mapping values ('ZCAT', 'S', 'A', timestamp '2025-01-01 00:00:00', 'X', 'u', sysdate, null, null, 'P', 0, null)",
				"insert into z_message_value_mapping values ('ZCAT', 'S', 'A2', timestamp '2025-01-01 00:00:00', 'X', 'u', sysdate, null, null, 'P', 0, null)");
		// the first call of the class: a new record, before any table was read
		assertTrue(Host.run("model", Host.file("znew.xml", "<model><arg name='method' value='getValueMappingNewRecord'/></model>"),
				"RetrieveArgs.nav.MESSAGE_CATEGORY=ZCAT").contains("ZCAT"));
		// The table is parsed as XML so its rows can be edited and sent back to the save action as
		// one event.
		Document table = DocumentHelper.parseText(Host.run("model", Host.file("zmap.xml", "<model><arg name='method' value='getValueMappingTable'/>"
				+ "</model>"), "RetrieveArgs.nav.MESSAGE_CATEGORY=ZCAT").trim());
		Element row = (Element) table.selectSingleNode("/data/object");
		// Copied before the loop, so the new row keeps target X and is not marked modify.
		Element create = row.createCopy();
		// Each fetched row, A and A2, is marked modify with target Y.
		for (Object modified : table.selectNodes("/data/object")) {
			((Element) modified).addAttribute("status", "modify");
			((Element) ((Element) modified).selectSingleNode("property[@name='TARGET_VALUE']")).addAttribute("datavalue", "Y");
		}
		// The copy becomes new row B; its other properties still hold the first fetched row's
		// values.
		create.addAttribute("status", "create");
		((Element) create.selectSingleNode("property[@name='SOURCE_VALUE']")).addAttribute("datavalue", "B");
		table.getRootElement().add(create);
		// A second new row C is copied from B, so two creates in one save are covered.
		Element second = create.createCopy();
		((Element) second.selectSingleNode("property[@name='SOURCE_VALUE']")).addAttribute("datavalue", "C");
		table.getRootElement().add(second);
		// The edited data element is wrapped in an event element and saved with one action call.
		Host.run("action", "com.ec.frmw.mhm.screens.model.ejb.SaveValueMappingAction", Host.file("zsave.xml", "<event>" + table.getRootElement().asXML()
				+ "</event>"));
		// Modified rows take the new target and ecuser as last_updated_by; created rows take
		// ecuser as created_by.
		assertEquals("A:Y:ecuser A2:Y:ecuser", Host.query("select listagg(source_value || ':' || target_value || ':' || last_updated_by, ' ') within group"
				+ " (order by source_value) from z_message_value_mapping where mapping_category = 'ZCAT' and source_value like 'A%'"));
		assertEquals("B:ecuser C:ecuser", Host.query("select listagg(source_value || ':' || created_by, ' ') within group (order by source_value)"
				+ " from z_message_value_mapping where mapping_category = 'ZCAT' and source_value in ('B', 'C')"));
	}
}
