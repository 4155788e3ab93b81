/*
 * Takes EmailService from the shared Spring context and sends through a GreenMail SMTP server on
 * port 3025. The service's mail settings must point at that port. Four calls with valid addresses
 * return true; an empty sender, a null recipient array and an empty recipient array each return
 * false. GreenMail keeps one copy per recipient, so the two-recipient third call yields two of the
 * five messages.
 */
package com.dorbelia.dove.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbelia.dove.service.email.EmailService;
import com.dorbelia.dove.support.DoveContext;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** The four forms of sendEmail, received by GreenMail on the mail.* settings. */
public class EmailServiceTest {

    @Test
    public void sendsHtmlMailInFourFormsAndRefusesMissingAddresses() throws Exception {
        EmailService mail = DoveContext.bean(EmailService.class);
        GreenMail server = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        server.start();
        try {
            assertTrue(mail.sendEmail("a@localhost", "one", "<b>1</b>"));
            assertTrue(mail.sendEmail("boss@localhost", "b@localhost", "two", "<b>2</b>"));
            assertTrue(mail.sendEmail("three", "<b>3</b>", new String[] { "c@localhost", "d@localhost" }));
            assertTrue(mail.sendEmail("boss@localhost", "four", "<b>4</b>", new String[] { "e@localhost" }));
            assertFalse(mail.sendEmail("", "five", "<b>5</b>", new String[] { "f@localhost" }));
            // The cast selects the String[] overload; a bare null would be ambiguous between
            // overloads.
            assertFalse(mail.sendEmail("six", "<b>6</b>", (String[]) null));
            assertFalse(mail.sendEmail("seven", "<b>7</b>", new String[0]));

            MimeMessage[] received = server.getReceivedMessages();
            assertEquals(5, received.length);
            // With no sender given, the configured default sender is used.
            assertEquals("dove@localhost", received[0].getFrom()[0].toString());
            assertTrue(received[0].getContentType().startsWith("text/html"));
            assertEquals("<b>1</b>", GreenMailUtil.getBody(received[0]));
            assertEquals("boss@localhost", received[1].getFrom()[0].toString());
            // Both recipients are on one message; GreenMail stores it once per mailbox.
            assertEquals(2, received[2].getAllRecipients().length);
            // Index 4 rather than 3, because the third call's message occupies indexes 2 and 3.
            assertEquals("four", received[4].getSubject());
        } finally {
            server.stop();
        }
    }
}
