/*
 * Holds the outcome of one send attempt in final fields: the MIME message, whether it was sent,
 * whether sending was postponed, and any exception. The package-private constructors cover three
 * outcomes (sent or not through a handler, sent with only a message, failed with an exception),
 * and createPostponed covers the fourth. All of them go through the private constructor, which
 * derives both flags from one optional Boolean. asString renders the flags and the message text
 * through McEmail.mimeMessageAsString.
 */
package com.zalralix.toolkit.email;

import com.zalralix.util.McOpt;
import com.zalralix.util.MiOpt;

import javax.mail.internet.MimeMessage;

public final class McEmailResult implements MiEmail.MiEmailResult {

	private static final String NL = "\n";
	private final MiOpt<Exception> optE;
	private final MimeMessage message;
	private final boolean wasSent;
	private final boolean sendPostponed;
	private final MiOpt<MiEmail.MiEmailSendHandler> sendHandlerOpt;

	/**
	 * With no send outcome, postponed is true and wasSent is false. The handler is dereferenced
	 * for its message, so a null handler throws NullPointerException.
	 */
	public static MiEmail.MiEmailResult createPostponed(final MiEmail.MiEmailSendHandler sendHandler) {
		return new McEmailResult(McOpt.opt(sendHandler), sendHandler.getMimeMessage(), McOpt.none(), McOpt.none());
	}

	private McEmailResult(final MiOpt<MiEmail.MiEmailSendHandler> sendHandler, final MimeMessage mimeMessage, final MiOpt<Boolean> wasSent, final MiOpt<Exception> optE) {
		this.sendHandlerOpt = sendHandler;
		this.message = mimeMessage;
		this.optE = optE;
		this.wasSent = wasSent.getElse(false);
		// no send outcome means sending was postponed
		this.sendPostponed = wasSent.isNone();
	}

	McEmailResult(final MiEmail.MiEmailSendHandler sendHandler, final boolean wasSent) {
		this(McOpt.opt(sendHandler), sendHandler.getMimeMessage(), McOpt.opt(wasSent), McOpt.none());
	}

	/**
	 * Without a handler, the result counts as sent, with no error and not postponed.
	 */
	McEmailResult(final MimeMessage msg) {
		this(McOpt.none(), msg, McOpt.opt(true), McOpt.none());
	}

	McEmailResult(final MiEmail.MiEmailSendHandler sendHandler, final Exception e) {
		this(McOpt.opt(sendHandler), sendHandler.getMimeMessage(), McOpt.opt(false), McOpt.opt(e));
	}

	@Override
	public MimeMessage getMimeMessage() {
		return this.message;
	}

	@Override
	public boolean wasSent() {
		return this.wasSent;
	}

	@Override
	public boolean hasError() {
		return this.optE.isDefined();
	}

	@Override
	public boolean postponed() {
		return this.sendPostponed;
	}

	@Override
	public MiOpt<Exception> getExceptionOpt() {
		return this.optE;
	}

	@Override
	public String toString() {
		return asString();
	}

	@Override
	public String asString() {
		final StringBuilder sb = new StringBuilder();
		// Sent takes precedence over postponed. A failure built from an exception has wasSent
		// false and postponed false, so it reads "Mail was NOT sent." followed by an Error line; a
		// null exception message is appended as "null".
		if (wasSent()) {
			sb.append("Mail was sent.");
		} else if (postponed()) {
			sb.append("Mail sending was postponed.");
		} else {
			sb.append("Mail was NOT sent.");
		}
		sb.append(NL);
		sb.append("WasSent: ").append(wasSent()).append(NL);
		sb.append("Postponed: ").append(postponed()).append(NL);
		sb.append("HasError: ").append(hasError()).append(NL);
		if (getExceptionOpt().isDefined()) {
			sb.append("Error: ").append(getExceptionOpt().get().getMessage()).append(NL);
		}
		sb.append("Mail content:").append(NL);
		sb.append(McEmail.mimeMessageAsString(getMimeMessage())).append(NL);
		return sb.toString();
	}

}
