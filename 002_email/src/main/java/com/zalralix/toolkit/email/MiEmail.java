/*
 * Fluent stages for composing and sending a mail, where each stage's return type limits what may
 * be called next. A chain may start at MiEmailServer and pass through server, transporter and
 * filter. Each of these stages extends the next, so any of them can be skipped before the
 * recipients. Recipient, sender, subject, body and attachment stages follow. Among these stages
 * only the body and attachment stages extend MiEmail, so sending is reachable only after subject.
 * A MiTransporter receives the MiEmailSendHandler and returns the MiEmailResult.
 */
package com.zalralix.toolkit.email;

import com.zalralix.api.data.datavalue.McDataValue;
import com.zalralix.toolkit.configuration.info.MiConfigurationInfo;
import com.zalralix.util.McFileResource;
import com.zalralix.util.MiOpt;
import com.zalralix.util.MiText;

import java.io.File;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.mail.internet.InternetAddress;

public interface MiEmail extends MiEmailSend, MiEmailInspector {

	interface MiEmailBuilder {

		/**
		 * charset returns the current stage, here and on the subject, sender and message stages,
		 * so it can be set without advancing the chain.
		 */
		MiEmailBuilder charset(String charset);

		MiEmailSender to(String... addresses);

		MiEmailSender to(McDataValue... values);

		MiEmailSender to(InternetAddress address);

		MiEmailSender toAka(String name, String address);

		MiEmailSender toAka(McDataValue name, McDataValue address);

		MiEmailSender cc(String... addresses);

		MiEmailSender cc(McDataValue... values);

		MiEmailSender cc(InternetAddress address);

		MiEmailSender ccAka(String name, String address);

		MiEmailSender ccAka(McDataValue name, McDataValue address);

		MiEmailSender bcc(String... addresses);

		MiEmailSender bcc(McDataValue... values);

		MiEmailSender bcc(InternetAddress address);

	}

	interface MiEmailSubject {

		MiEmailSubject charset(String charset);

		MiEmailMessage subject(String subject);

		MiEmailMessage subject(MiText subject);

	}

	/**
	 * Extends both the recipient and subject stages, so more recipients can be added and from may
	 * be skipped before subject.
	 */
	interface MiEmailSender extends MiEmailBuilder, MiEmailSubject {

		MiEmailSender charset(String charset);

		MiEmailSubject from(String address);

		MiEmailSubject from(McDataValue value);

		MiEmailSubject from(InternetAddress address);

		MiEmailSubject fromAka(String name, String address);

	}

	interface MiEmailServer extends MiEmailCarrier {
		MiEmailCarrier server(MiConfigurationInfo.MiMailServer server);
	}

	interface MiEmailCarrier extends MiEmailFilter {

		MiEmailFilter transporter(MiTransporter carrier);

		MiEmailFilter transporter(Supplier<MiTransporter> carrier);

	}

	interface MiEmailFilter extends MiEmailBuilder {

		MiEmailBuilder filter(Predicate<Boolean> filter);

	}

	interface MiEmailMessage extends MiEmail {

		MiEmailAttachment message(String... messages);

		MiEmailAttachment message(MiText... messages);

		MiEmailAttachment htmlMessage(String... messages);

		MiEmailAttachment htmlMessage(MiText... messages);

		MiEmailMessage charset(String charset);

	}

	interface MiEmailAttachment extends MiEmail {

		MiEmailAttachment attachment(McFileResource res);

		MiEmailAttachment attachment(File file);

	}

	interface MiEmailResult extends MiEmailInspector {

		boolean wasSent();

		boolean hasError();

		boolean postponed();

		MiOpt<Exception> getExceptionOpt();

	}

	/**
	 * Both setters return MiEmailSendHandler so they chain, and the handler also offers the
	 * optional-predicate send and the message inspection.
	 */
	interface MiEmailSendHandler extends MiEmailSendPredicate, MiEmailInspector {
		MiEmailSendHandler transporter(MiTransporter carrier);

		MiEmailSendHandler filter(Predicate<Boolean> filter);
	}

	interface MiTransporter {
		MiEmailResult onSend(MiEmailSendHandler sendHandler);
	}

}
