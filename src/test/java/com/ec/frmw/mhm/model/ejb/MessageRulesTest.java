/*
 * Checks message classes in plain JUnit without a container: the order in which the send validator
 * refuses missing parts, how an envelope stamps receivers into a copy of its draft, conversion of
 * UTC period dates to the default zone, and positional reading of a message list. The timezone
 * test restores the JVM-wide default it changes.
 */
package com.ec.frmw.mhm.model.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ec.frmw.mhm.model.ejb.outbound.MalformedMessageException;
import com.ec.frmw.mhm.model.ejb.outbound.Message;
import com.ec.frmw.mhm.model.ejb.outbound.RecipientList;
import com.ec.frmw.mhm.model.ejb.outbound.SendMessageValidator;

import java.util.List;
import java.util.TimeZone;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/** Rules of the message classes that need no container. */
public class MessageRulesTest {

	/**
	 * Two messages in one list: the first Receiver already carries a CompanyNumber so a test can
	 * see that the original draft stays untouched, the second has none, and each message has its
	 * own type, revision and period for the positional readers.
	 */
	private static final String TWO_MESSAGES = "<MsgList>"
			+ "<Msg Type='NOM' Revision='0' Priority='1'><Header><Receiver CompanyNumber='old'/><Subject>first</Subject>"
			+ "<Period FromDate='2026-01-01T06:00:00' ToDate='2026-01-02T06:00:00'/></Header></Msg>"
			+ "<Msg Type='ALLOC' Revision='3' Priority='2'><Header><Receiver/><Subject>second</Subject>"
			+ "<Period FromDate='2026-02-01T06:00:00' ToDate='2026-02-02T06:00:00'/></Header></Msg>"
			+ "</MsgList>";

	@Test
	public void validatorRefusesEachMissingPart() throws Exception {
		Message msg = new Message();
		assertRefused(msg, "missing typeId");
		msg.setTypeId("MD1");
		assertRefused(msg, "missing formatCode");
		msg.setFormatCode("XML");
		assertRefused(msg, "Missing subject");
		// Subject and recipient list are supplied together before the next check, so this test
		// does not pin down which of the two the validator checks first.
		msg.getHeader().setSubject("s");
		msg.getHeader().setRecipientList(new RecipientList());
		assertRefused(msg, "Missing fromdate");
		msg.getHeader().setPeriodFromDate("2026-01-01T00:00:00");
		new SendMessageValidator().validateMessage(msg);
	}

	/**
	 * The validator signals each missing part with MalformedMessageException, and its message must
	 * equal the given reason exactly, so the wording of each check is part of what is tested.
	 */
	private static void assertRefused(Message msg, String reason) {
		try {
			new SendMessageValidator().validateMessage(msg);
			fail("accepted without: " + reason);
		} catch (MalformedMessageException e) {
			assertEquals(reason, e.getMessage());
		}
	}

	@Test
	public void draftStampsEveryReceiverOfACopy() throws Exception {
		MessageEnvelope envelope = new MessageEnvelope("7");
		Document draft = DocumentHelper.parseText(TWO_MESSAGES);
		envelope.setMessageDraft(draft);
		MessageEnvelopeAddress address = new MessageEnvelopeAddress("TO", "C1", "Company", "K1", "Contact", "ID", "SUB", "EDI");

		List receivers = envelope.getMessageDraft(address).selectNodes("/MsgList/Msg/Header/Receiver");
		assertEquals(2, receivers.size());
		for (Object node : receivers) {
			Element receiver = (Element) node;
			assertEquals("C1", receiver.attributeValue("CompanyNumber"));
			assertEquals("K1", receiver.attributeValue("ContactCode"));
			assertEquals("SUB", receiver.attributeValue("SubIdent"));
			assertEquals("EDI", receiver.attributeValue("DeliveryFormat"));
		}
		// The receivers were stamped on a copy: the first message in the original draft still
		// carries its old company number.
		assertEquals("old", draft.valueOf("/MsgList/Msg[1]/Header/Receiver/@CompanyNumber"));
		assertNull(new MessageEnvelope("8").getMessageDraft(address));
	}

	@Test
	public void periodEndingInZIsConvertedToSystemTime() throws Exception {
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
		try {
			Message msg = new Message();
			// In a zone one hour ahead of UTC in winter, 06:00Z reads back as 07:00 without the Z,
			// while the original text stays available and a date without Z comes back unchanged.
			msg.getHeader().setPeriodFromDate("2026-01-01T06:00:00Z");
			msg.getHeader().setPeriodToDate("2026-01-02T06:00:00");
			assertEquals("2026-01-01T07:00:00", msg.getHeader().getPeriodFromDate());
			assertEquals("2026-01-01T06:00:00Z", msg.getHeader().getOrgPeriodFromDate());
			assertEquals("2026-01-02T06:00:00", msg.getHeader().getPeriodToDate());
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void readersAddressEachMessageByPosition() throws Exception {
		MessageDocumentHelper helper = new MessageDocumentHelper(DocumentHelper.parseText(TWO_MESSAGES));
		assertEquals(2, helper.size());
		// Message positions start at 1, so index 2 reads the second Msg element.
		assertEquals("NOM", helper.getMessageType(1));
		assertEquals("ALLOC", helper.getMessageType(2));
		assertEquals("3", helper.getRevision(2));
		assertEquals("second", helper.getSubject(2));
		assertEquals("2026-02-01T06:00:00", helper.getPeriodFrom(2));
		assertEquals(0, new MessageDocumentHelper(null).size());
	}
}
