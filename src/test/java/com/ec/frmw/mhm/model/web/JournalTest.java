/*
 * Checks the journal, communication status, alerts, value mapping and model post-processing end to
 * end over mhm_msg and mhm_message_value_mapping, through the host's model, action and download
 * entry points. The class setup creates the message types, a contact with file delivery and a
 * fixed set of journal rows. Each test relies on the rows' ids, directions, statuses, received
 * times and derivations. The helpers model, journal and journalAction build the argument arrays.
 * journal always adds a one-day date range and empty sender, recipient and subject filters, and
 * journalAction wraps object elements into one event file.
 */
package com.ec.frmw.mhm.model.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ec.eccore.host.Host;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5, 7, 8 and 14: the journal, status and alerts, value mapping and the model's post-processing, through the launcher. */
public class JournalTest {

	/**
	 * The doubled apostrophes are SQL escapes inside the literal built by row(), so the stored
	 * body has single-quoted attributes; the first %s takes the type and the second the subject.
	 */
	private static final String MSG = "<MsgList><Msg Type=''%s'' Revision=''0''><Header><Sender ContactCode=''JSENDER''/>"
			+ "<Receiver ContactCode=''JSENDER''/><Subject>%s</Subject><Period FromDate=''2025-03-01T06:00:00'' ToDate=''2025-03-02T06:00:00''/></Header>"
			+ "<Body>b</Body></Msg></MsgList>";

	@BeforeClass
	public static void rows() throws Exception {
		// JT is the only type granted to ecuser in object_access, so JHIDDEN row 407 must stay out
		// of the journal. Rows 401-404 and 408 fall on the journal's default day, 405 the day
		// before, 406 and 410 after it, and 408 is derived from 401. The old rows 421-424 are one
		// per direction and status, for the acknowledge test.
		Host.sql("insert into objects values ('JT', 'JTYPE', 'MESSAGE_DEFINITION', date '2020-01-01', null)",
				"insert into objects values ('JREPLY', 'REPLY', 'MESSAGE_DEFINITION', date '2020-01-01', null)",
				"insert into objects values ('JHIDDEN', 'JHIDDEN', 'MESSAGE_DEFINITION', date '2020-01-01', null)",
				"insert into objects values ('JSND', 'JSENDER', 'MESSAGE_CONTACT', date '2020-01-01', null)",
				"insert into objects values ('JCOMP', 'JC', 'COMPANY', date '2020-01-01', null)",
				"insert into object_version (object_id, daytime, name) values ('JCOMP', date '2020-01-01', 'J Company')",
				"insert into company_contact values ('JSND', 'JSENDER', 'JCOMP')",
				"insert into object_version (object_id, daytime, name, delivery_method, delivery_address) values ('JSND', date '2020-01-01', 'J Desk', 'FILE', 'target')",
				"insert into message_definition values ('JT', 'JTYPE')", "insert into message_definition values ('JREPLY', 'REPLY')",
				"insert into message_format values ('JT', 'XML', 'Y')", "insert into message_format values ('JREPLY', 'XML', 'Y')",
				"insert into message_def_version (object_id, daytime, handling, frequency, company_contact_id) values ('JT', date '2020-01-01', 'MANUAL', 'DAY', 'JSND')",
				"insert into message_def_version (object_id, daytime, handling, frequency, company_contact_id) values ('JREPLY', date '2020-01-01', 'MANUAL', 'DAY', 'JSND')",
				"insert into object_access values ('ecuser', 'JT')",
				row(401, "I", "ERROR", "JTYPE", "2025-03-01 10:00:00", "TCP", null), row(402, "I", "NOTLOADED", "JTYPE", "2025-03-01 11:00:00", "TCP", null),
				row(403, "O", "ERROR", "JTYPE", "2025-03-01 12:00:00", "SFTP", null), row(404, "O", "NOTLOADED", "JTYPE", "2025-03-01 09:00:00", "SFTP", null),
				row(405, "I", "PROCESSED", "JTYPE", "2025-02-28 10:00:00", "TCP", null), row(406, "I", "PROCESSED", "JTYPE", "2025-03-04 10:00:00", "TCP", null),
				row(407, "I", "PROCESSED", "JHIDDEN", "2025-03-01 10:00:00", "TCP", null), row(408, "I", "PENDING", "JTYPE", "2025-03-01 13:00:00", "TCP", 401),
				row(410, "I", "PROCESSED", "JTYPE", "2025-03-02 10:00:00", "TCP", null),
				row(421, "I", "ERROR", "JTYPE", "2024-01-01 10:00:00", "TCP", null), row(422, "I", "NOTLOADED", "JTYPE", "2024-01-01 10:00:00", "TCP", null),
				row(423, "O", "ERROR", "JTYPE", "2024-01-01 10:00:00", "TCP", null), row(424, "O", "NOTLOADED", "JTYPE", "2024-01-01 10:00:00", "TCP", null));
	}

	/**
	 * Builds one mhm_msg insert: subject 'Subject <id>', sender JSENDER, a fixed one-day validity,
	 * acknowledged N, log 'log of <id>' and the templated body; a null derivedFrom is concatenated
	 * as the text null, which SQL reads as NULL.
	 */
	private static String row(int id, String direction, String status, String type, String received, String transport, Integer derivedFrom) {
		return "insert into mhm_msg (direction, message_id, status, received_date, msg_type, subject, sender, recipient, valid_from, valid_to, revision,"
				+ " acknowledged, transport, derived_from, ec_system_ref, message_original, log) values ('" + direction + "', " + id + ", '" + status
				+ "', timestamp '" + received + "', '" + type + "', 'Subject " + id + "', 'JSENDER', 'R', timestamp '2025-03-01 06:00:00',"
				+ " timestamp '2025-03-02 06:00:00', 0, 'N', '" + transport + "', " + derivedFrom + ", 'EC', '" + String.format(MSG, type, "Subject " + id)
				+ "', 'log of " + id + "')";
	}

	/**
	 * Puts the model command and the config, written to model.xml, in front of the extra
	 * parameters, then runs them.
	 */
	private static String model(String config, String... params) throws Exception {
		String[] args = new String[params.length + 2];
		args[0] = "model";
		args[1] = Host.file("model.xml", config);
		System.arraycopy(params, 0, args, 2, params.length);
		return Host.run(args);
	}

	/**
	 * Fixes both date bounds to the default day and blanks sender, recipient and subject; extra
	 * filters are copied after these five.
	 */
	private static String journal(String... filters) throws Exception {
		String[] params = new String[filters.length + 5];
		params[0] = "RetrieveArgs.nav.FROMDATE=2025-03-01";
		params[1] = "RetrieveArgs.nav.TODATE=2025-03-01";
		params[2] = "RetrieveArgs.nav.SENDER=";
		params[3] = "RetrieveArgs.nav.RECIPIENT=";
		params[4] = "RetrieveArgs.nav.SUBJECT=";
		System.arraycopy(filters, 0, params, 5, filters.length);
		return model("<model><arg name='method' value='journalGetMessages'/></model>", params);
	}

	/**
	 * Runs JournalMessageAction with the screen method and the object elements as one event file,
	 * then any extra parameters such as RetrieveArgs values.
	 */
	private static String journalAction(String method, String objects, String... params) throws Exception {
		String[] args = new String[params.length + 3];
		args[0] = "action";
		args[1] = "com.ec.frmw.mhm.screens.model.ejb.JournalMessageAction";
		args[2] = Host.file("journal.xml", "<event><screen><arg name='method' value='" + method + "'/></screen><data>" + objects + "</data></event>");
		System.arraycopy(params, 0, args, 3, params.length);
		return Host.run(args);
	}

	/**
	 * Name and value go between single quotes and must not contain one.
	 */
	private static String property(String name, String value) {
		return "<property name='" + name + "' datavalue='" + value + "'/>";
	}

	@Test
	public void journalFiltersByDirectionStatusDatesAccessAndDerivation() throws Exception {
		// With no extra filters the default day lists 401-404 and 408 from both directions; 405,
		// 406 and 410 fall outside the day, and 407's type is not granted to ecuser.
		String all = journal();
		for (int id : new int[] { 401, 402, 403, 404, 408 }) {
			assertTrue(id + " missing", all.contains("<id>" + id + "</id>"));
		}
		for (int id : new int[] { 405, 406, 407, 410 }) {
			assertFalse(id + " listed", all.contains("<id>" + id + "</id>"));
		}
		// Direction and status filters combine: only the inbound ERROR row 401 remains, not
		// outbound 403 or inbound NOTLOADED 402.
		String inboundErrors = journal("RetrieveArgs.nav.DIRECTION=IN", "RetrieveArgs.nav.STATUS=ERROR");
		assertTrue(inboundErrors.contains("<id>401</id>") && !inboundErrors.contains("<id>403</id>") && !inboundErrors.contains("<id>402</id>"));
		// DERIVED_FROM=Y lists the derived row 408 together with its source 401, but not 402.
		String derived = journal("RetrieveArgs.nav.DERIVED_FROM=Y");
		assertTrue(derived.contains("<id>408</id>") && derived.contains("<id>401</id>") && !derived.contains("<id>402</id>"));
		String derivedInbound = journal("RetrieveArgs.nav.DERIVED_FROM=Y", "RetrieveArgs.nav.DIRECTION=IN");
		assertTrue(derivedInbound, derivedInbound.contains("<id>408</id>") && derivedInbound.contains("<id>401</id>"));
		// A validity window that ends before row 401's validity begins removes 401.
		assertFalse(journal("RetrieveArgs.nav.VALIDFROM=2025-02-28", "RetrieveArgs.nav.VALIDTO=2025-02-28").contains("<id>401</id>"));
		// The original-message method is keyed by RetrieveArgs.MESSAGE_ID, not the nav arguments,
		// and returns the row with its stored body.
		String original = model("<model><arg name='method' value='journalGetOriginalMessage'/></model>", "RetrieveArgs.MESSAGE_ID=402");
		assertTrue(original, original.contains("<id>402</id>") && original.contains("Subject 402"));
		// The log text is the second block of the download output, after the first blank line.
		assertEquals("log of 402", Host.run("download", "com.ec.frmw.mhm.screens.model.web.ViewMessage", "SCREEN=JOURNAL", "MESSAGE_TYPE=LOG",
				"MESSAGE_ID=402").split("\n\n")[1].trim());
	}

	@Test
	public void resendCopiesAndAcknowledgeFollowsDirection() throws Exception {
		// Resending inbound 402 with an edited ORIG_MSG adds a PENDING row derived from 402 that
		// carries the edited body.
		journalAction("journalResendInboundMessage", "<object name='J'>" + property("MESSAGE_ID", "402") + property("ORIG_MSG", "edited") + "</object>");
		assertEquals("PENDING edited", Host.query("select status || ' ' || message_original from mhm_msg where derived_from = 402"));
		// One object per old row, so a single acknowledge call handles all four.
		String rows = "";
		for (int id : new int[] { 421, 422, 423, 424 }) {
			rows += "<object name='J'>" + property("MESSAGE_ID", String.valueOf(id)) + "</object>";
		}
		journalAction("journalIssueAcknowledged", rows);
		// Inbound ERROR, inbound NOTLOADED and outbound ERROR gain the ACKNOWLEDGED prefix, while
		// outbound NOTLOADED 424 keeps its status, so the outcome depends on direction.
		assertEquals("ACKNOWLEDGEDERROR", Host.query("select status from mhm_msg where message_id = 421"));
		assertEquals("ACKNOWLEDGEDNOTLOADED", Host.query("select status from mhm_msg where message_id = 422"));
		assertEquals("ACKNOWLEDGEDERROR", Host.query("select status from mhm_msg where message_id = 423"));
		assertEquals("NOTLOADED", Host.query("select status from mhm_msg where message_id = 424"));
	}

	@Test
	public void replyAndResendOutboundCreateOutgoingMessages() throws Exception {
		// Replying to 405 creates an outgoing message whose subject is the given one with RE: in
		// front, and whose draft has a Body element.
		String reply = journalAction("journalReply", "<object name='J'>" + property("MESSAGE_ID", "405") + property("SUBJECT", "Question")
				+ property("SENDER", "JSENDER") + property("VALID_FROM", "2025-03-01T06:00:00") + "</object>");
		// status 0 is the action's success output; the failing save below prints status 2 and the
		// error.
		assertEquals("status 0", reply.trim());
		assertTrue(Host.query("select message_draft from message_out where subject = 'RE: Question'").contains("<Body>"));
		// The outbound resend takes the message id from RetrieveArgs.journal.MESSAGE_ID and the
		// delivery choices from the object; the new message keeps 403's subject.
		assertEquals("status 0", journalAction("journalResendOutbound", "<object name='J'>" + property("PRIMARY_DELIVERY", "SMTP")
				+ property("SECONDARY_DELIVERY", "FILE") + property("MESSAGE_FORMAT", "XML") + property("MANUAL", "Y") + "</object>",
				"RetrieveArgs.journal.MESSAGE_ID=403").trim());
		// The resent message is not acknowledged, and its recipient has SMTP as first and FILE as
		// second delivery method.
		assertEquals("N SMTP FILE", Host.query("select m.acknowledge_ind || ' ' || r.delivery_method || ' ' || r.delivery_method_2 from message_out m"
				+ " join recipient r on r.message_no = m.message_no where m.subject = 'Subject 403'"));
	}

	@Test
	public void statusGivesLatestPerTransportAndAlertsTheOpenOnes() throws Exception {
		// Row 409 is received far later than any other row and has its own transport X400, so it
		// must be the entry shown for that transport.
		Host.sql("insert into mhm_msg (direction, message_id, status, received_date, msg_type, transport, ec_system_ref)"
				+ " values ('I', 409, 'PROCESSED', timestamp '2031-01-01 00:00:00', 'JTYPE', 'X400', 'EC')");
		String status = model("<model><arg name='method' value='getCommunicationStatus'/></model>");
		assertTrue(status, status.contains("datavalue=\"X400\""));
		assertTrue(status, status.contains("2031-01-01T00:00:00") && status.contains("datavalue=\"PROCESSED\""));
		// Open alerts include the PENDING row 408 but not the PROCESSED row 405.
		String alerts = model("<model><arg name='method' value='getMessageAlerts'/></model>");
		assertTrue(alerts, alerts.contains("<id>408</id>") && !alerts.contains("<id>405</id>"));
	}

	@Test
	public void valueMappingCreatesModifiesRemovesAndRefusesUnknownColumns() throws Exception {
		// Category JCAT starts with A mapped to X and B mapped to Y.
		Host.sql("insert into mhm_message_value_mapping values ('JCAT', 'S', 'A', timestamp '2025-01-01 00:00:00', 'X', 'u', sysdate, null, null, 'P', 0, null, 'EC')",
				"insert into mhm_message_value_mapping values ('JCAT', 'S', 'B', timestamp '2025-01-01 00:00:00', 'Y', 'u', sysdate, null, null, 'P', 0, null, 'EC')");
		Document table = DocumentHelper.parseText(model("<model><arg name='method' value='getValueMappingTable'/></model>",
				"RetrieveArgs.nav.MESSAGE_CATEGORY=JCAT").trim());
		assertEquals(2, table.selectNodes("/data/object").size());
		// The new-record template comes back with the category from the retrieve arguments already
		// filled in.
		Document fresh = DocumentHelper.parseText(model("<model><arg name='method' value='getValueMappingNewRecord'/></model>",
				"RetrieveArgs.nav.MESSAGE_CATEGORY=JCAT").trim());
		assertEquals("JCAT", fresh.valueOf("/data/object/property[@name='MAPPING_CATEGORY']/@datavalue"));

		// One save carries all three kinds of change: A modified to Z, B removed, and new rows C
		// and D with target W built from the template.
		Element modify = (Element) table.selectSingleNode("/data/object[property[@name='SOURCE_VALUE']/@datavalue='A']");
		modify.addAttribute("status", "modify");
		((Element) modify.selectSingleNode("property[@name='TARGET_VALUE']")).addAttribute("datavalue", "Z");
		Element remove = (Element) table.selectSingleNode("/data/object[property[@name='SOURCE_VALUE']/@datavalue='B']");
		remove.addAttribute("status", "remove");
		Element create = ((Element) fresh.selectSingleNode("/data/object")).createCopy();
		create.addAttribute("status", "create");
		((Element) create.selectSingleNode("property[@name='SOURCE_ID']")).addAttribute("datavalue", "S");
		((Element) create.selectSingleNode("property[@name='SOURCE_VALUE']")).addAttribute("datavalue", "C");
		((Element) create.selectSingleNode("property[@name='TARGET_VALUE']")).addAttribute("datavalue", "W");
		table.getRootElement().add(create);
		// D is copied from C, so it also has source id S and target W.
		Element second = create.createCopy();
		((Element) second.selectSingleNode("property[@name='SOURCE_VALUE']")).addAttribute("datavalue", "D");
		table.getRootElement().add(second);
		assertEquals("status 0", save(table).trim());
		// New rows record ecuser as creator; with B gone, JCAT then holds A:Z, C:W and D:W.
		assertEquals("C:ecuser D:ecuser", Host.query("select listagg(source_value || ':' || created_by, ' ') within group (order by source_value)"
				+ " from mhm_message_value_mapping where mapping_category = 'JCAT' and source_value in ('C', 'D')"));
		assertEquals("A:Z C:W D:W", Host.query("select listagg(source_value || ':' || target_value, ' ') within group (order by source_value)"
				+ " from mhm_message_value_mapping where mapping_category = 'JCAT'"));

		// Detaching the created and removed rows leaves only the modify row for the second save,
		// now with target V and an unknown property.
		create.detach();
		second.detach();
		remove.detach();
		((Element) modify.selectSingleNode("property[@name='TARGET_VALUE']")).addAttribute("datavalue", "V");
		modify.addElement("property").addAttribute("name", "NO_SUCH_COLUMN").addAttribute("datavalue", "1");
		// The unknown column fails the save with status 2 and the column's name, and A keeps
		// target Z, so none of the modify is written.
		assertTrue(save(table).startsWith("status 2\nUnknown column NO_SUCH_COLUMN"));
		assertEquals("Z", Host.query("select target_value from mhm_message_value_mapping where mapping_category = 'JCAT' and source_value = 'A'"));
	}

	/**
	 * Wraps the data element in an event element and runs the value-mapping save action on it.
	 */
	private static String save(Document data) throws Exception {
		return Host.run("action", "com.ec.frmw.mhm.screens.model.ejb.SaveValueMappingAction", Host.file("mapping.xml", "<event>"
				+ data.getRootElement().asXML() + "</event>"));
	}

	@Test
	public void postProcessingMergesTransformsAndAddsMetaClass() throws Exception {
		// The merge file is passed as a file URI.
		String merged = new File(Host.file("merge.xml", "<extra><note>merged</note></extra>")).toURI().toString();
		// xmlMerge puts the merged file's content into the output, and daoMetaClassMerge adds
		// metadata such as the Status view label.
		String meta = model("<model><arg name='method' value='getMessageAlerts'/><arg name='xmlMerge' value='" + merged + "'/>"
				+ "<arg name='daoMetaClassMerge'/></model>");
		assertTrue(meta, meta.contains("<note>merged</note>"));
		assertTrue(meta, meta.contains("viewlabel=\"Status\""));
		// The stylesheet outputs only a count element: its label attribute takes the label
		// parameter and its text is the number of data objects.
		String xslt = new File(Host.file("count.xslt", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:param name='label'/><xsl:template match='/'><count label='{$label}'><xsl:value-of select='count(/data/object)'/></count>"
				+ "</xsl:template></xsl:stylesheet>")).toURI().toString();
		// Under transform, the nested arg maps request parameter LABEL onto stylesheet parameter
		// label, so LABEL=open sets the attribute.
		String transformed = model("<model><arg name='method' value='getMessageAlerts'/><arg name='transform' value='" + xslt + "'>"
				+ "<arg name='label' param='LABEL'/></arg></model>", "LABEL=open");
		assertTrue(transformed, transformed.contains("<count label=\"open\">"));
		// The plain xslt argument passes no parameter, so label comes out empty.
		assertTrue(model("<model><arg name='method' value='getMessageAlerts'/><arg name='xslt' value='" + xslt + "'/></model>").contains("<count label=\"\">"));
	}
}
