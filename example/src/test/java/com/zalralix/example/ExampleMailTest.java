/*
 * Runs ExampleMail.send against a GreenMail SMTP server on a free port, using a system.ini whose
 * server address carries that port as host:port plus a sender address. The two recipients split at
 * ';' give two stored messages, and the body lines arrive joined by CRLF.
 */
package com.zalralix.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleMailTest {

	@Test
	void sendsTheMailMadeFromItsArgumentsToTheConfiguredServer(@TempDir Path folder) throws Exception {
		final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		try {
			Files.writeString(folder.resolve("system.ini"), "mail.server.address=127.0.0.1:" + greenMail.getSmtp().getPort()
					+ "\nemail.from=server@example.com\n");
			// Must be set before send, because send builds the handler that reads the folder; the
			// property is not cleared afterwards.
			System.setProperty("com.zalralix.config.folder", folder.toString());

			assertTrue(ExampleMail.send(new String[] { "bob@example.com;ann@example.com", "Hello", "one", "two" }).wasSent());

			final MimeMessage[] received = greenMail.getReceivedMessages();
			assertEquals(2, received.length);
			assertEquals("Hello", received[0].getSubject());
			assertEquals("server@example.com", received[0].getFrom()[0].toString());
			assertTrue(GreenMailUtil.getBody(received[0]).contains("one\r\ntwo"));
		}
		finally {
			// Stopping in finally frees the port even when an assertion fails.
			greenMail.stop();
		}
	}

}
