/*
 * Exercises the fluent mail builder from McEmail against an in-process GreenMail SMTP server that
 * is started on a free port before each test and stopped after it. A chain runs through to, from,
 * subject, message and then send, and the tests check what reaches the server, the text of
 * asString and the error a result carries. Errors are recorded in the builder instead of thrown
 * unless email(true) is used, and the first one recorded is the one reported. A configuration
 * object can supply the server, a fixed sender, a redirect recipient and a charset.
 */
package com.zalralix.toolkit.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zalralix.api.data.datavalue.McStringDataValue;
import com.zalralix.toolkit.configuration.info.MiConfigurationInfo;
import com.zalralix.util.McFileResource;
import com.zalralix.util.McOpt;
import com.zalralix.util.MiOpt;
import com.zalralix.util.errorhandling.McError;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McEmailTest {

	private GreenMail greenMail;

	@BeforeEach
	void startSmtpServer() {
		// A dynamic port avoids clashes with other servers; server() reads back the port actually
		// bound.
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
	}

	@AfterEach
	void stopSmtpServer() {
		greenMail.stop();
	}

	/**
	 * The port is read on each call, so it always belongs to the server started for the current
	 * test.
	 */
	private MiConfigurationInfo.MiMailServer server() {
		return new MiConfigurationInfo.MiMailServer() {
			@Override
			public String getAddress() {
				return "127.0.0.1";
			}

			@Override
			public int getPort() {
				return greenMail.getSmtp().getPort();
			}
		};
	}

	/**
	 * The server Opt is built once and shared by all calls, and the charset is fixed to
	 * ISO-8859-1, which the redirect test finds in the body part's content type.
	 */
	private MiConfigurationInfo.MiEmailConfiguration configuration(String from, String to) {
		final MiOpt<MiConfigurationInfo.MiMailServer> server = McOpt.opt(server());
		return new MiConfigurationInfo.MiEmailConfiguration() {
			@Override
			public MiOpt<MiConfigurationInfo.MiMailServer> getMailServer() {
				return server;
			}

			@Override
			public MiOpt<String> getEmailTo() {
				return McOpt.opt(to);
			}

			@Override
			public MiOpt<String> getEmailFrom() {
				return McOpt.opt(from);
			}

			@Override
			public MiOpt<String> getCharset() {
				return McOpt.opt("ISO-8859-1");
			}
		};
	}

	private static String recipients(MimeMessage message, Message.RecipientType type) throws Exception {
		return InternetAddress.toString(message.getRecipients(type));
	}

	/**
	 * get() on the exception Opt is only reached after hasError was asserted true.
	 */
	private static String errorOf(MiEmail.MiEmailResult result) {
		assertFalse(result.wasSent());
		assertTrue(result.hasError());
		return result.getExceptionOpt().get().getMessage();
	}

	@Test
	void composesTheMail() throws Exception {
		final MiEmail mail = McEmail.email()
				.to("a@x.com, b@x.com;c@x.com")
				.cc(new McStringDataValue("d@x.com"))
				.bcc(new InternetAddress("e@x.com"))
				.toAka("f@x.com", "Eff")
				.fromAka("me@x.com", "Me")
				.charset("UTF-8")
				.subject(() -> "Subject")
				.htmlMessage("<b>one</b>", "two")
				.attachment(new McFileResource("dir/notes.txt", "notes".getBytes()));
		// With no server set, the line reads null:null. The to list is split at both ',' and ';',
		// a toAka name ends up as a quoted personal part, the htmlMessage lines are joined by
		// \n<p>\n, and the attachment keeps only its file name without dir/.
		assertEquals("Server: null:null\n"
				+ "From: Me <me@x.com>\n"
				+ "To: a@x.com, b@x.com, c@x.com, \"Eff <f@x.com>\" <f@x.com>\n"
				+ "Cc: d@x.com\n"
				+ "Bcc: e@x.com\n"
				+ "Subject: Subject\n"
				+ "Content:\n\"<b>one</b>\n<p>\ntwo\"\n"
				+ "File: notes.txt, MIME type: text/plain", mail.asString());
	}

	@Test
	void sendsOverSmtp(@TempDir Path folder) throws Exception {
		final File report = folder.resolve("report.txt").toFile();
		Files.writeString(report.toPath(), "report contents");
		final MiEmail.MiEmailResult result = McEmail.email()
				.server(server())
				.to("bob@x.com")
				.cc("carl@x.com")
				.from("me@x.com")
				.subject("Hello")
				.message("line one", "line two")
				.attachment(report)
				.send();
		assertTrue(result.wasSent());
		assertFalse(result.hasError());
		final MimeMessage[] received = greenMail.getReceivedMessages();
		// GreenMail stores a copy for each recipient, so bob in to and carl in cc give two
		// messages.
		assertEquals(2, received.length);
		assertEquals("me@x.com", received[0].getFrom()[0].toString());
		assertEquals("bob@x.com", recipients(received[0], Message.RecipientType.TO));
		assertEquals("carl@x.com", recipients(received[0], Message.RecipientType.CC));
		assertEquals("Hello", received[0].getSubject());
		final MimeMultipart parts = (MimeMultipart) received[0].getContent();
		// Part 0 holds the text, with the message lines joined by CRLF; part 1 is the attached
		// file under its own name.
		assertEquals("line one\r\nline two", GreenMailUtil.getBody(parts.getBodyPart(0)));
		assertEquals("report.txt", parts.getBodyPart(1).getFileName());
		assertEquals("report contents", GreenMailUtil.getBody(parts.getBodyPart(1)));
	}

	@Test
	void keepsTheFirstErrorAndSendsNothing() throws Exception {
		// A missing from is reported, and to("") counts as no recipient at all.
		assertEquals("From address is not defined in email",
				errorOf(McEmail.email().server(server()).to("bob@x.com").subject("s").send()));
		assertEquals("No to, cc nor bcc address is not defined in email",
				errorOf(McEmail.email().server(server()).to("").from("me@x.com").subject("s").send()));
		final MiEmail badAddress = McEmail.email().server(server()).to("bob@x.com, not an address").subject("s");
		final String firstError = errorOf(badAddress.send());
		assertTrue(firstError.contains("not an address"), firstError);
		// sendException throws the same error that send recorded, and none of the three builders
		// delivers anything.
		assertEquals(firstError, assertThrows(Exception.class, badAddress::sendException).getMessage());
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	void acceptsOneAddressWhereOneIsAsked() {
		final String error = "javax.mail.internet.AddressException: The email address ";
		// These chains set no server, yet the address error is the one returned, so address errors
		// are recorded before sending starts. Lists joined by ';' or ',' are refused where a
		// single address is expected, and so is an empty address.
		assertEquals(error + "(me@x.com;you@x.com) must be a single address",
				errorOf(McEmail.email().to("bob@x.com").fromAka("me@x.com;you@x.com", "Me").subject("s").send()));
		assertEquals(error + "cannot be empty", errorOf(McEmail.email().to("bob@x.com").from("").subject("s").send()));
		assertEquals(error + "(a@x.com,b@x.com) must be a single address",
				errorOf(McEmail.email().toAka("a@x.com,b@x.com", "Both").from("me@x.com").subject("s").send()));
	}

	@Test
	void setsSenderSubjectAndBodyOnceOnly() {
		// Each builder step keeps its reference, so calling from, subject or message a second time
		// on it is recorded as an error that send then reports.
		final MiEmail.MiEmailSender sender = McEmail.email().to("bob@x.com");
		sender.from("me@x.com");
		assertEquals("From-address can only be defined once", errorOf(sender.from("you@x.com").subject("s").send()));
		final MiEmail.MiEmailSubject subject = McEmail.email().to("bob@x.com").from("me@x.com");
		subject.subject("one");
		assertEquals("Email subject can only be defined once", errorOf(subject.subject("two").send()));
		final MiEmail.MiEmailMessage body = McEmail.email().to("bob@x.com").from("me@x.com").subject("s");
		body.message("one");
		assertEquals("Email message can only be defined once", errorOf(body.htmlMessage("two").send()));
	}

	@Test
	void throwsAtOnceWhenAskedTo() {
		// email(true) throws McError at the offending call instead of at send, with the
		// AddressException as its cause.
		final MiEmail.MiEmailSender mail = McEmail.email(true).to("bob@x.com");
		final McError error = assertThrows(McError.class, () -> mail.from(""));
		assertEquals("The email address cannot be empty", error.getCause().getMessage());
	}

	@Test
	void sendsFromTheConfigurationToTheConfiguredRecipient() throws Exception {
		final MiEmail.MiEmailResult result = McEmail.email(configuration("robot@x.com", "sink@x.com"))
				.to("bob@x.com")
				.ccAka("carl@x.com", "Carl")
				.subject("Redirected")
				.message("body")
				.send();
		assertTrue(result.wasSent());
		final MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals("robot@x.com", received[0].getFrom()[0].toString());
		final Address to = received[0].getRecipients(Message.RecipientType.TO)[0];
		assertEquals("sink@x.com", ((InternetAddress) to).getAddress());
		assertEquals("sink@x.com [bob@x.com]", ((InternetAddress) to).getPersonal());
		final Address cc = received[0].getRecipients(Message.RecipientType.CC)[0];
		assertEquals("sink@x.com [Carl <carl@x.com>]", ((InternetAddress) cc).getPersonal());
		final MimeMultipart parts = (MimeMultipart) received[0].getContent();
		assertEquals("text/plain; charset=ISO-8859-1", parts.getBodyPart(0).getContentType());
	}

	@Test
	void replacesTheConfiguredSenderOnce() throws Exception {
		final MiEmail.MiEmailSender mail = McEmail.email(configuration("robot@x.com", null)).to("bob@x.com");
		final MiEmail sent = mail.from("").subject("s");
		assertTrue(sent.send().wasSent());
		assertEquals("robot@x.com", greenMail.getReceivedMessages()[0].getHeader("From")[0]);
		mail.from("me@x.com");
		assertTrue(sent.asString().contains("From: me@x.com\n"));
		mail.from("you@x.com");
		assertEquals("From-address can only be defined once", errorOf(sent.send()));
	}

	@Test
	void sendsNothingWhenTheTestIsFalse() {
		// The filter is given the Opt passed to send; false stops sending without recording an
		// error.
		final MiEmail mail = McEmail.email().server(server()).filter(enabled -> enabled).to("bob@x.com").from("me@x.com").subject("s");
		final MiEmail.MiEmailResult result = mail.send(McOpt.opt(false));
		assertFalse(result.wasSent());
		assertFalse(result.hasError());
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	void holdsFilterAndTransporterForOneSend() {
		// Filter and transporter affect only the next send: the first send is blocked or goes to
		// NOP_TRANSPORTER, the second goes out, and the two second sends give the two messages
		// received.
		final MiEmail filtered = McEmail.email().server(server()).filter(enabled -> false)
				.to("bob@x.com").from("me@x.com").subject("s");
		assertFalse(filtered.send().wasSent());
		assertTrue(filtered.send().wasSent());
		final MiEmail carried = McEmail.email().server(server()).transporter(McEmail.NOP_TRANSPORTER)
				.to("bob@x.com").from("me@x.com").subject("s");
		assertFalse(carried.send().wasSent());
		assertTrue(carried.send().wasSent());
		assertEquals(2, greenMail.getReceivedMessages().length);
	}

	@Test
	void handsTheMailToItsOwnTransporter() throws Exception {
		final AtomicReference<MiEmail.MiEmailSendHandler> handed = new AtomicReference<>();
		// A transporter is a factory whose product maps the send handler to a result; here it
		// keeps the handler and returns a postponed result, so nothing reaches the server.
		final MiEmail mail = McEmail.email().transporter(() -> handler -> {
			handed.set(handler);
			return McEmailResult.createPostponed(handler);
		}).to("bob@x.com").from("me@x.com").subject("Later");
		final MiEmail.MiEmailResult result = mail.send();
		assertTrue(result.postponed());
		assertFalse(result.wasSent());
		assertSame(mail.getMimeMessage(), handed.get().getMimeMessage());
	}

	@Test
	void describesEachResultState() {
		// asString prints a status line, the three flags, an Error line only when there is one,
		// and then the mail; a missing body shows <Empty>, and to("") leaves the To line blank.
		final String mailText = "Mail content:\nFrom: me@x.com\nTo: bob@x.com\nCc: \nBcc: \nSubject: s\nContent: <Empty>\n";
		assertEquals("Mail sending was postponed.\nWasSent: false\nPostponed: true\nHasError: false\n" + mailText,
				McEmail.email().transporter(McEmailResult::createPostponed)
						.to("bob@x.com").from("me@x.com").subject("s").send().asString());
		assertEquals("Mail was NOT sent.\nWasSent: false\nPostponed: false\nHasError: false\n" + mailText,
				McEmail.email().filter(enabled -> enabled).to("bob@x.com").from("me@x.com").subject("s").send(false).asString());
		assertEquals("Mail was sent.\nWasSent: true\nPostponed: false\nHasError: false\n" + mailText,
				McEmail.email().server(server()).to("bob@x.com").from("me@x.com").subject("s").send().asString());
		assertEquals("Mail was NOT sent.\nWasSent: false\nPostponed: false\nHasError: true\n"
				+ "Error: No to, cc nor bcc address is not defined in email\n" + mailText.replace("bob@x.com", ""),
				McEmail.email().to("").from("me@x.com").subject("s").send().asString());
	}

	@Test
	void copiesATemplateThatSendsByItself() throws Exception {
		// The copy keeps the configuration, recipient, body and attachment, so it sends by itself.
		// The single redirected sink address gives one message, with two parts: body and
		// attachment.
		final MiEmail template = McEmail.email(configuration("robot@x.com", "sink@x.com"))
				.to("bob@x.com")
				.subject("Copied")
				.message("body")
				.attachment(new McFileResource("notes.txt", "notes".getBytes()));
		final MiEmail copy = McEmail.email(template);
		assertEquals(template.asString(), copy.asString());
		assertTrue(copy.send().wasSent());
		final MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Copied", received[0].getSubject());
		assertEquals("\"sink@x.com [bob@x.com]\" <sink@x.com>", received[0].getHeader("To")[0]);
		assertEquals(2, ((MimeMultipart) received[0].getContent()).getCount());
	}

}
