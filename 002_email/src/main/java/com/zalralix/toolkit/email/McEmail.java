/*
 * Builds and sends a MIME email through a fluent chain of setters. Factories create an instance
 * holding a session-backed MimeMessage whose content is a multipart. The setters for server,
 * sender, recipients, subject, body and attachments write into that message and also keep plain
 * copies in the temp fields, so a template can be replayed into a new instance. Each setter runs
 * through apply or resolve, which either throw at once (throwErrors) or keep the first exception
 * and let the chain go on. Sending picks a transporter through the filter predicate and then
 * resets filter and transporter; the default transporter checks the stored error and the required
 * fields before handing the message to Transport.
 */
package com.zalralix.toolkit.email;

import com.zalralix.api.data.datavalue.McDataValue;
import com.zalralix.api.data.datavalue.McStringDataValue;
import com.zalralix.toolkit.configuration.info.MiConfigurationInfo;
import com.zalralix.util.McClassUtil;
import com.zalralix.util.McFileResource;
import com.zalralix.util.McFileUtil;
import com.zalralix.util.McOpt;
import com.zalralix.util.MiOpt;
import com.zalralix.util.MiOptionalContent;
import com.zalralix.util.MiReference;
import com.zalralix.util.MiText;
import com.zalralix.util.errorhandling.McError;
import com.zalralix.util.lazy.McLazy;
import com.zalralix.util.lazy.MiLazy;
import com.zalralix.util.logger.McLogger;
import com.zalralix.util.logger.MiLogger;
import com.zalralix.util.typesafe.McTypeSafe;
import com.zalralix.util.typesafe.MiList;
import com.zalralix.util.typesafe.MiMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class McEmail implements MiEmail.MiEmailServer, MiEmail.MiEmailCarrier, MiEmail.MiEmailFilter, MiEmail.MiEmailBuilder, MiEmail.MiEmailSender, MiEmail.MiEmailSubject,
		MiEmail.MiEmailMessage, MiEmail.MiEmailAttachment, MiEmail.MiEmailSendHandler, MiEmail {

	// *** PRIVATE CONSTANTS ***
	//
	private static final MiLogger logger = McLogger.getLogger(McEmail.class);

	/**
	 * Shown in renderings in place of an empty subject or an empty body.
	 */
	private static final String EMPTY_TOKEN = "<Empty>";
	private static final String EMPTY = "";
	private static final InternetAddress[] EMPTY_INTERNET_ADDRESSES = new InternetAddress[0];
	private static final String SEMICOLON = ";";
	private static final String COMMA = ",";
	private static final String LT = "<";
	private static final String GT = ">";
	private static final String LB = "[";
	private static final String RB = "]";
	private static final String SPLITTERS_REGEX = "[,;]";
	private static final String DOUBLE_QUOTE = "\"";
	private static Predicate<Boolean> ALWAYS_TRUE = (Boolean aArgument) -> true;
	private static final String SPACE = " ";
	private static final String NL = "\n";
	private static final String HTML_PARAGRAPH = "\n<p>\n";
	private static final String COLON = ":";
	private static final String COMMA_SPACE = COMMA + SPACE;
	private static final String TEXT_HTML_CHARSET_PREFIX = "text/html; charset=";
	private static final String MAIL_SMTP_PORT = "mail.smtp.port";
	private static final String MAIL_SMTP_HOST = "mail.smtp.host";
	/**
	 * Argument given to the filter predicate when a send supplies none; filter() restores it.
	 */
	private static final MiOpt<Boolean> DEFAULT_PREDICATE_ARGUMENT = McOpt.opt(true);

	// *** INSTANCE DATA ***
	private final MiLazy<MimeMessage> mimeMessage = McLazy.mutable();
	/**
	 * Sender used when no explicit from is given; the constructor applies it through from(), and
	 * checkState counts it as a sender.
	 */
	private final MiOpt<String> defaultEmailFrom;
	/**
	 * When defined, each recipient added through the resolving setters is replaced by this one
	 * address, with the original kept in the display name (see useDefaultInternetAddress).
	 */
	private final MiOpt<String> forcedEmailTo;
	/**
	 * The session is created from this same Properties object, and setMailServer writes host and
	 * port into it afterwards; renderings read the server from here too.
	 */
	private final Properties props;
	/**
	 * Used for the subject, alias display names and message text; changing it only affects calls
	 * made afterwards.
	 */
	private String charset = StandardCharsets.UTF_8.name();
	private Supplier<MiTransporter> transporterProvider;
	/**
	 * First failure recorded by apply or resolve when errors are not thrown. Later failures are
	 * dropped, and checkMail throws this one before sending.
	 */
	private MiOpt<? extends Exception> exceptionOpt = McOpt.<Exception> none();

	/**
	 * True makes a failing setter throw an McError at once instead of recording it.
	 */
	private final boolean throwErrors;
	/**
	 * The first non-empty subject, sender and message set these flags, and a second one then fails
	 * with an "only once" error. recipientsDefined stays true once any recipient was added.
	 */
	private boolean subjectDefined = false;
	private boolean fromDefined = false;
	private boolean recipientsDefined = false;
	private boolean messageDefined = false;

	/**
	 * Plain copies of what was written into the MIME message, read only by the copy constructor to
	 * replay a template; they start as server "" with port 0, no sender, and empty subject and
	 * body.
	 */
	private String tempServerAddr = EMPTY;
	private Integer tempServerPort = 0;
	/**
	 * Pre-filled with all three recipient types, so getTS in setRecipientsMime always finds a
	 * list.
	 */
	private final MiMap<Message.RecipientType, MiList<Address>> tempRecipientMap = McTypeSafe.<Message.RecipientType, MiList<Address>> hashMap()
			.assign(Message.RecipientType.TO, McTypeSafe.<Address> arrayList())
			.assign(Message.RecipientType.CC, McTypeSafe.<Address> arrayList())
			.assign(Message.RecipientType.BCC, McTypeSafe.<Address> arrayList());
	private MiOpt<? extends Address> tempFrom = McOpt.none();
	private String tempSubject = EMPTY;
	private String tempMessage = EMPTY;
	private boolean tempIsHtmlText = false;
	/**
	 * Keyed by file name: a second attachment with the same name adds another body part but
	 * replaces the stored bytes, so a copy gets only the last.
	 */
	private final MiMap<String, byte[]> tempAttachment = McTypeSafe.<String, byte[]> hashMap();
	/**
	 * Filter and argument decide in getTransporter whether the real or the no-op transporter is
	 * used; both go back to their defaults after each send.
	 */
	private Predicate<Boolean> predicate = ALWAYS_TRUE;
	private MiOpt<Boolean> predicateArgument = DEFAULT_PREDICATE_ARGUMENT;

	// *** PUBLIC FACTORY METHODS ***

	public static final MiEmailServer email(boolean throwErrors) {
		return new McEmail(throwErrors);
	}

	public static final MiEmailCarrier email(MiConfigurationInfo.MiEmailConfiguration emailConfiguration, boolean throwErrors) {
		// Default sender and forced recipient come from the configuration. Server and charset are
		// only applied when configured; otherwise the session properties hold no host or port.
		final MiEmailServer email = new McEmail(emailConfiguration.getEmailFrom(), emailConfiguration.getEmailTo(), throwErrors);
		final MiOpt<MiConfigurationInfo.MiMailServer> mailServer = emailConfiguration.getMailServer();
		if(mailServer.isDefined()) {
			email.server(mailServer.get());
		}
		final MiOpt<String> charset = emailConfiguration.getCharset();
		if(charset.isDefined()) {
			email.charset(charset.get());
		}
		return email;
	}

	public static final MiEmailServer email() {
		return email(false);
	}

	public static final MiEmailCarrier email(MiConfigurationInfo.MiEmailConfiguration emailConfiguration) {
		return email(emailConfiguration, false);
	}

	/**
	 * A new email with the template's server, sender, recipients, subject, body and attachments.
	 */
	public static final MiEmail email(MiEmail emailTemplate) {
		return new McEmail(emailTemplate);
	}

	// *** PRIVATE CONSTRUCTORS ***

	private McEmail(boolean throwErrors) {
		this(McOpt.none(), McOpt.none(), throwErrors);
	}

	private McEmail(MiOpt<String> defaultEmailFrom, MiOpt<String> forcedEmailTo, boolean throwErrors) {
		this.defaultEmailFrom = defaultEmailFrom;
		this.forcedEmailTo = forcedEmailTo;
		// Real sending through Transport unless transporter() replaces it.
		this.transporterProvider = () -> DEFAULT_TRANSPORTER;
		this.throwErrors = throwErrors;
		this.props = new Properties();
		final Session session = Session.getInstance(props);
		// The lazy holder is filled here once, and getMimeMessage reads it from then on.
		mimeMessage.set(new MimeMessage(session));
		// The content is an empty multipart from the start, and message text and attachments are
		// added to it as body parts. getMultiPart fails if this content is ever replaced by
		// something else. It may be sent empty, so a mail needs no body.
		final Multipart multiPart = new MimeMultipart() { { allowEmpty = true; } };
		// Setting content can throw a MessagingException, so it goes through apply like any
		// setter.
		apply(() -> {
			getMimeMessage().setContent(multiPart);
		});
		// The default sender goes in through from(), but the flag is cleared afterwards. An
		// explicit from() call can then still replace it without the "only once" error.
		if(this.defaultEmailFrom.isDefined()) {
			from(this.defaultEmailFrom.get());
			fromDefined = false;
		}
	}

	private McEmail(MiEmail emailTemplate) {
		MiSupplier<McEmail> emailSupplier = () -> McClassUtil.classCast(McEmail.class, emailTemplate);
		// throwErrors is not yet assigned when resolve runs here, so it still reads false. A
		// template of another type is therefore recorded in exceptionOpt rather than thrown, and
		// an empty instance serves as the source.
		MiOpt<McEmail> emailOpt = resolve(emailSupplier, "MiEmailTemplate must be implemented by McEmail");
		final McEmail orgEmail = emailOpt.isDefined()
				? emailOpt.get()
				: new McEmail(false);
		this.defaultEmailFrom = orgEmail.defaultEmailFrom;
		this.forcedEmailTo = orgEmail.forcedEmailTo;
		this.transporterProvider = orgEmail.transporterProvider;
		this.throwErrors = orgEmail.throwErrors;
		// Each copy gets its own Properties, session and multipart, so changes to the copy leave
		// the template's message untouched.
		this.props = new Properties();
		final Session session = Session.getInstance(props);
		mimeMessage.set(new MimeMessage(session));
		final Multipart multiPart = new MimeMultipart() { { allowEmpty = true; } };
		apply(() -> {
			getMimeMessage().setContent(multiPart);
		});
		// Replays the template through the low-level setters, which also set the defined flags. A
		// template without a server yields host "" and port "0".
		setMailServer(orgEmail.tempServerAddr, orgEmail.tempServerPort);
		setFromMime(orgEmail.tempFrom);
		// Recipients go straight into the message without the forcedEmailTo rewrite, since the
		// stored ones already went through it.
		for (Map.Entry<Message.RecipientType, MiList<Address>> recipientEntry : orgEmail.tempRecipientMap.entrySetTS()) {
			MiList<Address> value = recipientEntry.getValue();
			setRecipientsMime(recipientEntry.getKey(), value.toArray(new InternetAddress[value.size()]));
		}
		// Subject and body are encoded with this copy's charset, which starts as UTF-8 because the
		// template's charset is not copied.
		setSubjectMime(orgEmail.tempSubject);
		setMessageMime(orgEmail.tempMessage, orgEmail.tempIsHtmlText);
		for (Map.Entry<String, byte[]> attachmentEntry : orgEmail.tempAttachment.entrySetTS()) {
			setAttachmentMime(attachmentEntry.getValue(), attachmentEntry.getKey());
		}
	}

	// *** INTERFACES & PRIVATE UTILITIES ***

	interface MiRunnable {
		/**
		 * Lets setter lambdas throw checked exceptions, which apply then handles.
		 */
		void run() throws Exception;
	}

	/**
	 * Runs one setter and returns this for chaining. With throwErrors the exception is wrapped in
	 * McError and thrown. Otherwise only the first one is kept, so later errors never hide the
	 * cause of the first.
	 */
	private McEmail apply(MiRunnable setter) {
		try {
			setter.run();
		} catch (Exception e) {
			if(throwErrors) {
				throw McError.create(e);
			}
			if(exceptionOpt.isNone()) {
				exceptionOpt = McOpt.opt(e);
			}
		}
		return this;
	}

	interface MiSupplier<T> {
		T run() throws Exception;
	}

	/**
	 * Like apply but yields the supplier's value, or none on failure. The optional text becomes
	 * the message of the McError wrapping the cause, and that wrapper is what gets stored or
	 * thrown.
	 */
	private <T> MiOpt<T> resolve(MiSupplier<T> setter, MiOpt<String> errorText) {
		try {
			return McOpt.opt(setter.run());
		} catch (Exception e) {
			McError ee;
			if(errorText.isDefined()) {
				ee = McError.create(errorText.get(), e);
			} else {
				ee = McError.create(e);
			}

			if(throwErrors) {
				throw ee;
			}
			if(exceptionOpt.isNone()) {
				exceptionOpt = McOpt.opt(ee);
			}
		}
		return McOpt.none();
	}

	private <T> MiOpt<T> resolve(MiSupplier<T> setter, String errorText) {
		return resolve(setter, McOpt.opt(errorText));
	}

	private <T> MiOpt<T> resolve(MiSupplier<T> setter) {
		return resolve(setter, McOpt.none());
	}

	/**
	 * Host and port are written to the session properties and the temp fields inside one runnable,
	 * so the copy constructor can replay them.
	 */
	private McEmail setMailServer(String mailServerAddr, Integer mailServerPort) {
		MiRunnable mailServerSetter = () -> {
			props.setProperty(MAIL_SMTP_HOST, mailServerAddr);
			props.setProperty(MAIL_SMTP_PORT, String.valueOf(mailServerPort));
			this.tempServerAddr = mailServerAddr;
			this.tempServerPort = mailServerPort;
		};
		return apply(mailServerSetter);
	}

	private InternetAddress[] internetAddresses(String addr) throws AddressException {
		final InternetAddress[] internetAddrs = InternetAddress.parse(addr.replace(SEMICOLON, COMMA), true);
		MiSupplier<InternetAddress[]> iaSupplier = () -> {
			return Arrays
					.stream(internetAddrs)
					.map(ia -> internetAddress(ia.getAddress()))
					.filter(MiOptionalContent::isDefined)
					.map(MiReference::get)
					.toArray(i -> new InternetAddress[i]);
		};
		MiOpt<InternetAddress[]> personalizedInternetAddrs = resolve(iaSupplier);
		// Falls back to the shared empty array if resolving the stream fails.
		return personalizedInternetAddrs.getElse(emptyInternetAddressArray());
	}

	private MiSupplier<InternetAddress[]> internetAddressSuppliers(String addr) {
		return () -> internetAddresses(addr);
	}

	/**
	 * Rejects a string holding a comma or semicolon, so splitting lists is left to
	 * internetAddresses, and rejects empty input.
	 */
	private static void checkAddress(String addr) throws AddressException {
		if(addr.matches(".*" + SPLITTERS_REGEX + ".*")) {
			throw new AddressException("The email address (" + addr + ") must be a single address");
		}
		if(addr.isEmpty()) {
			throw new AddressException("The email address cannot be empty");
		}
	}

	private InternetAddress createInternetAddress(String addr, MiOpt<String> aliasOpt, boolean overwriteMailTo, boolean fromAkaDefined) throws UnsupportedEncodingException,
			AddressException {
		checkAddress(addr);
		if(overwriteMailTo && aliasOpt.isDefined()) {
			final String personal = addr + SPACE + LB + aliasOpt.get() + RB;
			return new InternetAddress(addr, personal, charset);
		}
		if(fromAkaDefined && aliasOpt.isDefined()) {
			final String personal = aliasOpt.get();
			return new InternetAddress(addr, personal, charset);
		}
		if(aliasOpt.isDefined()) {
			final String personal = aliasOpt.get() + SPACE + LT + addr + GT;
			return new InternetAddress(addr, personal, charset);
		}
		return new InternetAddress(addr);
	}

	private static InternetAddress[] toArray(InternetAddress addr) {
		return new InternetAddress[] { addr };
	}

	private static InternetAddress[] emptyInternetAddressArray() {
		return EMPTY_INTERNET_ADDRESSES;
	}

	private InternetAddress createInternetAddress(String addr, String alias, boolean overwriteMailTo) throws UnsupportedEncodingException, AddressException {
		return createInternetAddress(addr, McOpt.opt(alias), overwriteMailTo, false);
	}

	private InternetAddress createInternetAddress(String addr) throws UnsupportedEncodingException, AddressException {
		return createInternetAddress(addr, McOpt.none(), false, false);
	}

	/**
	 * With emptyOk, an empty string yields no supplier, so from("") is skipped quietly when a
	 * default sender exists. Otherwise an empty address fails checkAddress when resolved.
	 */
	@SuppressWarnings("unused")
	private MiOpt<MiSupplier<InternetAddress>> internetAddressSupplier(String addr, boolean emptyOk) {
		if(emptyOk && addr.isEmpty()) {
			return McOpt.none();
		}
		MiSupplier<InternetAddress> addrSupplier = () -> createInternetAddress(addr);
		return McOpt.opt(addrSupplier);
	}

	/**
	 * Wraps an already built address so the InternetAddress setters take the same resolving path
	 * as strings, including the forcedEmailTo rewrite.
	 */
	private MiSupplier<InternetAddress[]> toArraySuppliers(InternetAddress addrs) {
		return () -> toArray(addrs);
	}

	private InternetAddress[] createInternetAddresses(String addr, String alias) throws UnsupportedEncodingException, AddressException {
		return toArray(createInternetAddress(addr, alias, false));
	}

	/**
	 * Only McStringDataValue is accepted; any other data value makes the cast throw.
	 */
	private static String getStr(McDataValue dv) throws Exception {
		return McClassUtil.classCast(McStringDataValue.class, dv).stringValue();
	}

	/**
	 * A failed cast is recorded or thrown and "" is returned, so the calling setter then works on
	 * the empty string.
	 */
	private String resolveDataValue(McDataValue dv) {
		return resolve(() -> getStr(dv)).getElse(EMPTY);
	}

	/**
	 * Both data values must be strings; a failure surfaces in the resolve call of
	 * setRecipientsMime.
	 */
	@SuppressWarnings("unused")
	private MiSupplier<InternetAddress[]> internetAddressSuppliers(McDataValue dvAddr, McDataValue dvAlias) {
		MiSupplier<InternetAddress[]> addrSupplier = () -> {
			final String addr = getStr(dvAddr);
			final String alias = getStr(dvAlias);
			return toArray(createInternetAddress(addr, alias, false));
		};
		return addrSupplier;
	}

	/**
	 * toAka/ccAka path: one address only, shown as "alias <addr>".
	 */
	private MiSupplier<InternetAddress[]> internetAddressSuppliers(String addr, String alias) {
		MiSupplier<InternetAddress[]> addrSupplier = () -> {
			checkAddress(addr);
			return createInternetAddresses(addr, alias);
		};
		return addrSupplier;
	}

	private MiSupplier<InternetAddress> internetAddressSupplier(String addr, MiOpt<String> alias, boolean overwriteMailTo, boolean fromAkaDefined) {
		MiSupplier<InternetAddress> addrSupplier = () -> {
			checkAddress(addr);
			return createInternetAddress(addr, alias, overwriteMailTo, fromAkaDefined);
		};
		return addrSupplier;
	}

	private MiOpt<InternetAddress> internetAddress(String address, String alias, boolean overwriteMailTo) {
		MiSupplier<InternetAddress> addrSupplier = internetAddressSupplier(address, McOpt.opt(alias), overwriteMailTo, false);
		return resolve(addrSupplier);
	}

	private MiOpt<InternetAddress> internetAddress(String address) {
		MiSupplier<InternetAddress> addrSupplier = internetAddressSupplier(address, McOpt.none(), false, false);
		return resolve(addrSupplier);
	}

	private MiOpt<InternetAddress> useDefaultInternetAddress(InternetAddress ia) {
		final String addr = ia.getAddress();
		final MiOpt<String> alias = McOpt.opt(ia.getPersonal());
		MiOpt<InternetAddress> internetAddress;
		if(alias.isNone()) {
			internetAddress = internetAddress(forcedEmailTo.get(), addr, true);
		} else {
			internetAddress = internetAddress(forcedEmailTo.get(), alias.get(), true);
		}
		return internetAddress;
	}

	// *** IMPL: MiEmail.MiEmailBuilder ***

	private McEmail setRecipientsMime(Message.RecipientType recipientType, Address[] resolvedAddresses) {
		// setRecipients on the message replaces the list, so the existing recipients (null when
		// there are none yet) are joined with the new ones first. The same new addresses go into
		// tempRecipientMap for copying.
		MiRunnable recipientSetter = () -> {
			final Address[] mimeRecipients = getMimeMessage().getRecipients(recipientType);
			final Address[] joinedRecipients = Stream.concat(
					Arrays.stream(mimeRecipients != null ? mimeRecipients : emptyInternetAddressArray()
							), Arrays.stream(resolvedAddresses))
					.toArray(i -> new Address[i]);
			getMimeMessage().setRecipients(recipientType, joinedRecipients);
			// Sticky: once a recipient exists, later empty additions do not clear it.
			recipientsDefined = recipientsDefined || joinedRecipients.length > 0;
			tempRecipientMap.getTS(recipientType).addAll(Arrays.asList(resolvedAddresses));
		};
		return apply(recipientSetter);
	}

	/**
	 * A failed resolve has already been recorded, so nothing is added. With forcedEmailTo each
	 * address is swapped through useDefaultInternetAddress, and any that fail are dropped.
	 */
	private McEmail setRecipientsMime(Message.RecipientType recipientType, MiSupplier<InternetAddress[]> addrSuppliers) {
		MiOpt<InternetAddress[]> resolvedAddressSuppliers = resolve(addrSuppliers);
		if(resolvedAddressSuppliers.isNone()) {
			return this;
		}
		InternetAddress[] resolvedAddresses;
		if(forcedEmailTo.isNone()) {
			resolvedAddresses = resolvedAddressSuppliers.get();
		} else {
			MiSupplier<InternetAddress[]> defaultAddressSuppliers = () -> {
				return Arrays.
						stream(resolvedAddressSuppliers.get())
						.map(ia -> useDefaultInternetAddress(ia))
						.filter(MiOptionalContent::isDefined)
						.map(MiReference::get)
						.toArray(i -> new InternetAddress[i]);
			};
			final MiOpt<InternetAddress[]> resolvedAddressesOpt = resolve(defaultAddressSuppliers);
			if(resolvedAddressesOpt.isNone()) {
				return this;
			}
			resolvedAddresses = resolvedAddressesOpt.get();
		}
		return setRecipientsMime(recipientType, resolvedAddresses);
	}

	private McEmail setRecipients(Message.RecipientType recipientType, InternetAddress addr) {
		return setRecipientsMime(recipientType, toArraySuppliers(addr));
	}

	private MiEmailSender setRecipients(Message.RecipientType recipientType, String addr) {
		return setRecipientsMime(recipientType, internetAddressSuppliers(addr));
	}

	/**
	 * Each string may itself hold a list. Every element is handled on its own, so a failure in one
	 * leaves the others added.
	 */
	private McEmail setRecipients(Message.RecipientType recipientType, String... addrArray) {
		Arrays.stream(addrArray).forEach(a -> setRecipients(recipientType, a));
		return this;
	}

	private String[] dvsToStringArray(McDataValue... dvArray) {
		return Arrays.stream(dvArray).map(dv -> resolveDataValue(dv)).toArray(i -> new String[i]);
	}

	@SuppressWarnings("unused")
	private String[] sdvsToStringArray(McStringDataValue... sdvArray) {
		return dvsToStringArray(sdvArray);
	}

	/**
	 * Called on every send after the transporter is chosen, so a filter or transporter set before
	 * one send does not carry over to the next.
	 */
	private void reset() {
		filter(ALWAYS_TRUE);
		transporter(DEFAULT_TRANSPORTER);
	}

	// *** MiEmail.MiEmailFilter ***

	@Override
	public McEmail filter(Predicate<Boolean> predicate) {
		this.predicate = predicate;
		this.predicateArgument = DEFAULT_PREDICATE_ARGUMENT;
		return this;
	}

	// *** MiEmail.MiEmailServer, MiEmail.MiEmailCarrier ***

	@Override
	public McEmail transporter(MiTransporter transporterProvider) {
		return transporter(() -> transporterProvider);
	}

	@Override
	public McEmail transporter(Supplier<MiTransporter> transporterProvider) {
		this.transporterProvider = transporterProvider;
		return this;
	}

	@Override
	public MiEmailCarrier server(MiConfigurationInfo.MiMailServer mailserver) {
		return setMailServer(mailserver.getAddress(), mailserver.getPort());
	}

	// *** MiEmail.MiEmailCarrier ***

	@Override
	public McEmail bcc(String... bcc) {
		return setRecipients(Message.RecipientType.BCC, bcc);
	}

	@Override
	public McEmail bcc(InternetAddress bcc) {
		return setRecipients(Message.RecipientType.BCC, bcc);
	}

	@Override
	public McEmail bcc(McDataValue... bcc) {
		final String[] strBcc = dvsToStringArray(bcc);
		return setRecipients(Message.RecipientType.BCC, strBcc);
	}

	private void checkFromDefined() throws MessagingException {
		if(fromDefined) {
			throw new MessagingException("From-address can only be defined once");
		}
	}

	/**
	 * The cast to InternetAddress fails for other address types. An empty address is skipped
	 * quietly, and any other one fails if a sender was already set.
	 */
	private McEmail setFromMime(MiOpt<? extends Address> addrSupplier) {
		if(addrSupplier.isDefined()) {
			MiRunnable fromSetter = () -> {
				final InternetAddress iAddress = McClassUtil.classCast(InternetAddress.class, addrSupplier.get());
				if(!iAddress.getAddress().isEmpty()) {
					checkFromDefined();
					getMimeMessage().setFrom(addrSupplier.get());
					this.tempFrom = addrSupplier;
					fromDefined = true;
				}
			};
			return apply(fromSetter);
		}
		return this;
	}

	private McEmail setFrom(MiSupplier<InternetAddress> addrSupplier) {
		final MiOpt<? extends Address> resolvedAddressSuppliers = resolve(addrSupplier);
		return setFromMime(resolvedAddressSuppliers);
	}

	@SuppressWarnings("unused")
	private McEmail setFrom(MiOpt<MiSupplier<InternetAddress>> addrSupplierOpt) {
		if(addrSupplierOpt.isDefined()) {
			setFrom(addrSupplierOpt.get());
		}
		return this;
	}

	@Override
	public final McEmail from(String from) {
		// Goes through the overload returning an optional supplier; when a default sender exists,
		// an empty string yields none and this call changes nothing.
		return setFrom(internetAddressSupplier(from, defaultEmailFrom.isDefined()));
	}

	@Override
	public McEmail from(McDataValue from) {
		return from(resolveDataValue(from));
	}

	@Override
	public final McEmail fromAka(String from, String alias) {
		// Passes true as fromAkaDefined, so the alias alone becomes the display name.
		return setFrom(internetAddressSupplier(from, McOpt.opt(alias), false, true));
	}

	@Override
	public final McEmail from(InternetAddress from) {
		return setFrom(() -> from);
	}

	@Override
	public final McEmail to(McDataValue... to) {
		String[] strTo = dvsToStringArray(to);
		return setRecipients(Message.RecipientType.TO, strTo);
	}

	@Override
	public final McEmail to(String... to) {
		return setRecipients(Message.RecipientType.TO, to);
	}

	@Override
	public final McEmail toAka(String to, String alias) {
		return setRecipientsMime(Message.RecipientType.TO, internetAddressSuppliers(to, alias));
	}

	@Override
	public final McEmail toAka(McDataValue to, McDataValue alias) {
		return setRecipientsMime(Message.RecipientType.TO, internetAddressSuppliers(to, alias));
	}

	@Override
	public final McEmail to(InternetAddress to) {
		return setRecipients(Message.RecipientType.TO, to);
	}

	@Override
	public final McEmail cc(String... cc) {
		return setRecipients(Message.RecipientType.CC, cc);
	}

	@Override
	public final McEmail ccAka(String cc, String alias) {
		return setRecipientsMime(Message.RecipientType.CC, internetAddressSuppliers(cc, alias));
	}

	@Override
	public final McEmail cc(McDataValue... cc) {
		final String strCc[] = dvsToStringArray(cc);
		return setRecipients(Message.RecipientType.CC, strCc);
	}

	@Override
	public final McEmail ccAka(McDataValue cc, McDataValue alias) {
		return setRecipientsMime(Message.RecipientType.CC, internetAddressSuppliers(cc, alias));
	}

	@Override
	public final McEmail cc(InternetAddress cc) {
		return setRecipients(Message.RecipientType.CC, cc);
	}

	// *** IMPL: MiEmail.MiEmailSubject ***

	private void checkSubject() throws MessagingException {
		if(subjectDefined) {
			throw new MessagingException("Email subject can only be defined once");
		}
	}

	/**
	 * Empty text is ignored without touching the flag, so subject("") followed by subject("Hi")
	 * works. A second non-empty subject fails the check and leaves the first in place.
	 */
	private McEmail setSubjectMime(String text) {
		MiRunnable subjectSetter = () -> {
			if (!text.isEmpty()) {
				/* Having no subject is okay. */
				checkSubject();
				getMimeMessage().setSubject(text, charset);
				this.tempSubject = text;
				subjectDefined = true;
			}
		};
		return apply(subjectSetter);
	}

	@Override
	public final McEmail subject(String subject) {
		return setSubjectMime(subject);
	}

	/**
	 * Only later calls use it; subject, message and aliases already set keep their encoding.
	 */
	@Override
	public final McEmail charset(String charset) {
		this.charset = charset;
		return this;
	}

	@Override
	public final McEmail subject(MiText subject) {
		return setSubjectMime(subject.asString());
	}

	// *** IMPL: MiEmail.MiEmailMessage ***

	private static MimeBodyPart getMimeBodyPart(MimeMultipart multiPart, int index) throws MessagingException {
		final BodyPart bodyPart = multiPart.getBodyPart(index);
		if(bodyPart instanceof MimeBodyPart) {
			return (MimeBodyPart)bodyPart;
		}
		throw new MessagingException("bodyPart is not a MimeBodypart");
	}

	/**
	 * Works only while the message content is the multipart set in the constructor.
	 */
	private static MimeMultipart getMultiPart(Object content) throws MessagingException {
		if (content instanceof MimeMultipart) {
			return (MimeMultipart)content;
		}
		throw new MessagingException("Mime-content is not a MimeMultipart");
	}

	private MimeMultipart getMultiPart() throws MessagingException, IOException {
		return getMultiPart(getMimeMessage().getContent());
	}

	private void checkMessage() throws MessagingException {
		if(messageDefined) {
			throw new MessagingException("Email message can only be defined once");
		}
	}

	/**
	 * Appends one text body part to the multipart: HTML gets the content type "text/html;
	 * charset=" plus the charset, plain text setText with the charset. Empty text is ignored, and
	 * a second non-empty message fails.
	 */
	private McEmail setMessageMime(String text, boolean isHtmlText) {
		MiRunnable messageSetter = () -> {
			if (!text.isEmpty()) {
				/* Having no message is okay. */
				checkMessage();
				MimeBodyPart bodyPart = new MimeBodyPart();
				if (isHtmlText) {
					bodyPart.setContent(text,TEXT_HTML_CHARSET_PREFIX + charset);
				} else {
					bodyPart.setText(text, charset);
				}
				MimeMultipart multiPart = getMultiPart();
				multiPart.addBodyPart(bodyPart);
				this.tempMessage = text;
				this.tempIsHtmlText = isHtmlText;
				messageDefined = true;
			}
		};

		return apply(messageSetter);
	}

	@Override
	public final McEmail message(String... message) {
		// Lines are joined by newlines, e.g. ("a","b") gives "a\nb"; no arguments give "" and so
		// no body.
		String str = String.join(NL, message);
		return setMessageMime(str, false);
	}

	@Override
	public final McEmail message(MiText... message) {
		String[] strArray = Arrays.stream(message).map(txt -> txt.asString()).toArray(i -> new String[i]);
		return message(strArray);
	}

	@Override
	public final McEmail htmlMessage(String... message) {
		// Parts are joined with a paragraph tag between them, e.g. ("a","b") gives "a\n<p>\nb".
		final String str = String.join(HTML_PARAGRAPH, message);
		return setMessageMime(str, true);
	}

	@Override
	public final McEmail htmlMessage(MiText... message) {
		String[] strArray = Arrays.stream(message).map(txt -> txt.asString()).toArray(i -> new String[i]);
		return htmlMessage(strArray);
	}

	/**
	 * The MIME type is guessed from the file name, falling back to "application/unknown", and goes
	 * both into the data source and the Content-Type header. Body parts appear in call order, so
	 * message() called after attachment() puts the text after the file.
	 */
	private McEmail setAttachmentMime(byte[] aAttachment, String fileName) {
		MiRunnable attachmentSetter = () -> {
			final String mimeType = McFileUtil.guessContentTypeOpt(fileName).getElse("application/unknown");
			final ByteArrayInputStream inputStream = new ByteArrayInputStream(aAttachment);
			final DataHandler dataHandler = new DataHandler(new ByteArrayDataSource(inputStream, mimeType));
			final MimeBodyPart attachmentBodyPart = new MimeBodyPart();
			attachmentBodyPart.setDataHandler(dataHandler);
			attachmentBodyPart.setFileName(fileName);
			attachmentBodyPart.setHeader("Content-Type", mimeType);
			MimeMultipart multiPart = getMultiPart();
			multiPart.addBodyPart(attachmentBodyPart);
			tempAttachment.putTS(fileName, aAttachment);
		};
		return apply(attachmentSetter);
	}

	/**
	 * None means reading failed and the error is already recorded, so no part is added.
	 */
	private McEmail setAttachment(MiOpt<byte[]> attachmentOpt, String fileName) {
		if(attachmentOpt.isDefined()) {
			setAttachmentMime(attachmentOpt.get(), fileName);
		}
		return this;
	}

	@Override
	public final McEmail attachment(McFileResource doc) {
		return setAttachmentMime(doc.getContents(), doc.asFilename(false));
	}

	@Override
	public final McEmail attachment(File doc) {
		// Reading failures go through resolve, so with throwErrors off the file is simply missing
		// from the mail.
		final MiOpt<byte[]> byteArrayOpt = resolve(() -> Files.readAllBytes(doc.toPath()));
		return setAttachment(byteArrayOpt, doc.getName());
	}

	// *** IMPL: Sending ***

	private final void checkState() throws McError {
		// A default sender counts even if it was never applied; a recipient of any type satisfies
		// the second rule.
		if(!fromDefined && defaultEmailFrom.isNone()) {
			throw McError.create("From address is not defined in email");
		}
		if(!recipientsDefined) {
			throw McError.create("No to, cc nor bcc address is not defined in email");
		}
	}

	// *** IMPL: MiEmailSender ***

	private MiEmailResult sendByTransporter(MiOpt<Boolean> predicateArgument) {
		// The transporter is chosen before reset, so this send still uses the filter and
		// transporter set for it.
		final MiEmailSendHandler sendEnv = getSendEnv();
		final MiTransporter transporter = getTransporter(predicateArgument);
		if (logger.isTraceEnabled()) {
			logger.trace("Mail parsed to transporter:\n{}", asString());
		}
		reset();
		return transporter.onSend(sendEnv);
	}

	@Override
	public MiEmailResult send(MiOpt<Boolean> predicateArgument) {
		return sendByTransporter(predicateArgument);
	}

	@Override
	public MiEmailResult send(boolean predicateArgument) {
		return send(McOpt.opt(predicateArgument));
	}

	@Override
	public final MiEmailResult send() {
		return send(predicateArgument);
	}

	@Override
	public final MiEmailResult sendException() throws Exception {
		// Uses the stored argument like send(), but rethrows an error result's exception instead
		// of returning it.
		final MiEmailResult result = sendByTransporter(predicateArgument);
		if(result.hasError()) {
			throw result.getExceptionOpt().get();
		}
		return result;
	}

	private MiEmailSendHandler getSendEnv() {
		return this;
	}

	private MiTransporter getTransporter(MiOpt<Boolean> aPredicateArgument) {
		// A given argument replaces the stored one for this test; the stored one is back to true
		// after every send because reset calls filter. E.g. filter(b -> b) followed by send(false)
		// tests false and returns NOP_TRANSPORTER.
		this.predicateArgument = aPredicateArgument.orElse(this.predicateArgument);
		boolean isEnabled = predicate.test(predicateArgument.get());
		if(!isEnabled) {
			return NOP_TRANSPORTER;
		}
		return transporterProvider.get();
	}

	@Override
	public MimeMessage getMimeMessage() {
		return mimeMessage.get();
	}

	@Override
	public String toString() {
		return asString();
	}

	@Override
	public final String asString() {
		return emailAsString(this);
	}

	/**
	 * An McEmail also gets the server line; other handlers get only the message.
	 */
	String emailAsString(MiEmailSendHandler emailEnv) {
		MiOpt<McEmail> mailOpt = getMail(emailEnv);
		if(mailOpt.isDefined()) {
			return emailAsString(mailOpt.get());
		}
		return mimeMessageAsString(emailEnv.getMimeMessage());
	}

	/**
	 * Without a configured server the properties are unset, which renders as "Server: null:null".
	 */
	static String emailAsString(McEmail email) {
		return "Server: " + getServerAddr(email.props) + ":" + getServerPort(email.props) + NL
				+ mimeMessageAsString(email.getMimeMessage());
	}

	public static String mimeMessageAsString(MimeMessage aMimeMessage) {
		return "From: " + fromAsString(aMimeMessage) + NL
				+ "To:" + SPACE + recipientsAsString(aMimeMessage, Message.RecipientType.TO) + NL
				+ "Cc:" + SPACE + recipientsAsString(aMimeMessage, Message.RecipientType.CC) + NL
				+ "Bcc:" + SPACE + recipientsAsString(aMimeMessage, Message.RecipientType.BCC) + NL
				+ "Subject:" + SPACE + subjectAsString(aMimeMessage) + NL
				+ contentAsString(aMimeMessage);
	}

	/**
	 * Errors while reading become the rendered text instead of being thrown, so rendering for logs
	 * cannot fail; the other helpers here do the same.
	 */
	private static String subjectAsString(MimeMessage mimeMessage) {
		try {
			final String sub = getSubject(mimeMessage);
			return sub.isEmpty() ? EMPTY_TOKEN : sub;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	private static String getSubject(MimeMessage mimeMessage) throws MessagingException {
		final String subject = mimeMessage.getSubject();
		if(subject == null) {
			return EMPTY;
		}
		return subject;
	}

	private static String fromAsString(MimeMessage mimeMessage) {
		try {
			return addresses2String(getFrom(mimeMessage));
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	private static Address[] getFrom(MimeMessage mimeMessage) throws MessagingException {
		final Address[] froms = mimeMessage.getFrom();
		if(froms == null) {
			return new Address[0];
		}
		return froms;
	}

	private static String getServerAddr(Properties properties) {
		return properties.getProperty(MAIL_SMTP_HOST);
	}

	private static String getServerPort(Properties properties) {
		return properties.getProperty(MAIL_SMTP_PORT);
	}

	/**
	 * Each body part goes on its own line: parts without a file name as quoted text, attachments
	 * as file name and MIME type. A failing part returns only that error and drops what was built.
	 * A failure reading the message content is appended.
	 */
	private static String contentAsString(MimeMessage mimeMessage) {
		StringBuilder sb = new StringBuilder();
		try {
			Object content = mimeMessage.getContent();
			final MimeMultipart multipart = getMultiPart(content);
			boolean first = true;
			for (int i = 0; i < multipart.getCount(); ++i) {
				if (!first) {
					sb.append(NL);
				}
				first = false;
				try {
					MimeBodyPart mimeBodyPart = getMimeBodyPart(multipart, i);
					final MiOpt<String> fileNameOpt = McOpt.opt(mimeBodyPart.getFileName());
					if(fileNameOpt.isNone()) {
						sb.append("Content:").append(NL).append(DOUBLE_QUOTE).append(getContent(mimeBodyPart)).append(DOUBLE_QUOTE);
					} else
						sb.append("File:").append(SPACE).append(fileNameOpt.get()).append(COMMA_SPACE)
								.append("MIME type:").append(SPACE).append(mimeBodyPart.getContentType());
				} catch (MessagingException e) {
					return "Bodypart[" + i + "]" + COLON + SPACE + e.getMessage();
				}
			}
		} catch (MessagingException | IOException e) {
			sb.append(NL + e.getMessage());
		}
		// Also covers a multipart with zero parts.
		if(sb.length()==0) {
			sb.append("Content: " + EMPTY_TOKEN);
		}
		return sb.toString();
	}

	/**
	 * Non-string content, e.g. a nested multipart, is shown as "Unknown content type".
	 */
	private static String getContent(MimeBodyPart mimeBodyPart) {
		Object content;
		try {
			content = mimeBodyPart.getContent();
		} catch (IOException | MessagingException e) {
			return e.getMessage();
		}
		if (content instanceof String) {
			return (String)content;
		}
		return "Unknown content type";
	}

	private static String recipientsAsString(MimeMessage mimeMessage, Message.RecipientType recipientType) {
		Address[] addresses;
		try {
			addresses = getRecipients(mimeMessage, recipientType);
		} catch (Exception e) {
			return e.getMessage();
		}
		return addresses2String(addresses);
	}

	private static Address[] getRecipients(MimeMessage mimeMessage, Message.RecipientType recipientType) throws MessagingException {
		final Address[] recipients = mimeMessage.getRecipients(recipientType);
		if(recipients == null) {
			return new Address[0];
		}
		return recipients;
	}

	/**
	 * An address that is not an InternetAddress adds nothing but still gets a separator.
	 */
	private static String addresses2String(Address[] addresses) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Address address : addresses) {
			if (!first) {
				sb.append(COMMA_SPACE);
			}
			first = false;
			final MiOpt<InternetAddress> iaOpt = McClassUtil.castOpt(InternetAddress.class, address);
			if(iaOpt.isDefined()) {
				sb.append(iaOpt.get().toString());
			}
		}
		return sb.toString();
	}

	/**
	 * Sends synchronously through Transport.send, which takes its settings from the message's
	 * session properties; exceptions reach the caller.
	 */
	public static MiEmailResult send(MimeMessage msg) throws MessagingException {

		// Send with the mail API's class loader as context class loader, restoring the previous one afterwards
		final Thread currentThread = Thread.currentThread();
		final ClassLoader oldClassLoader = currentThread.getContextClassLoader();
		try {
			currentThread.setContextClassLoader(Session.class.getClassLoader());
			Transport.send(msg);
			return new McEmailResult(msg);
		} finally {
			currentThread.setContextClassLoader(oldClassLoader);
		}
	}

	private static MiOpt<McEmail> getMail(MiEmailSendHandler sendEnv) {
		return McClassUtil.classCastOpt(McEmail.class, sendEnv);
	}

	/**
	 * Only McEmail handlers are validated; other handlers go straight to sending.
	 */
	private static void checkMail(MiEmailSendHandler sendEnv) throws Exception {
		MiOpt<McEmail> emailOpt = getMail(sendEnv);
		if(emailOpt.isDefined()) {
			final McEmail email = emailOpt.get();
			email.checkMail();
			if(logger.isTraceEnabled()) {
				logger.trace("Mail  to transporter:\n{}", email.asString());
			}
		}
	}

	/**
	 * checkState runs through apply. With throwErrors its McError is thrown directly. Otherwise it
	 * is stored only if no earlier error exists, and the first stored error, from a setter or from
	 * checkState, is thrown.
	 */
	private void checkMail() throws Exception {
		apply(() -> {
			checkState();
		});
		if(exceptionOpt.isDefined()) {
			if(logger.isErrorEnabled()) {
				logger.error("Due to error in mail: '{}' the following mail was not sent:\n{}", exceptionOpt.get().getMessage(), asString());
			}
			throw exceptionOpt.get();
		}
	}

	// *** IMPL: Transporters ***

	public static final MiEmail.MiTransporter NOP_TRANSPORTER = new MiEmail.MiTransporter() {
		// Used when the filter rejects a send, so nothing reaches the server.
		@Override
		public MiEmailResult onSend(MiEmailSendHandler sendEnv) {
			if(logger.isDebugEnabled()) {
				logger.debug("Mail was NOT sent (disabled due to use of nop-transporter). Subject: '{}'", subjectAsString(sendEnv.getMimeMessage()));
			}
			if(logger.isTraceEnabled()) {
				logger.trace("Mail: \n{}", sendEnv);
			}
			return new McEmailResult(sendEnv, false);
		}
	};

	/**
	 * Validates an McEmail and sends it, turning any Exception into an error result instead of
	 * throwing; the finally block logs the outcome.
	 */
	public static final MiEmail.MiTransporter DEFAULT_TRANSPORTER = new MiEmail.MiTransporter() {
		@Override
		public MiEmailResult onSend(MiEmailSendHandler sendEnv) {
			final MimeMessage mimeMessage = sendEnv.getMimeMessage();
			// Placeholder error, so the finally block has a result to log if a throwable that is
			// not an Exception escapes.
			MiEmailResult result = new McEmailResult(sendEnv, McError.createUnreachableCode("Result is unknown"));
			try {
				checkMail(sendEnv);
				result = send(mimeMessage);
				return result;
			} catch (Exception e) {
				result = new McEmailResult(sendEnv, e);
				return result;
			} finally {
				// An error wins, then postponed, then sent; a result with none of these is logged
				// as an unknown error.
				if(result.hasError()) {
					if(logger.isErrorEnabled()) {
						logger.error("Mail was not sent due to error: '{}'. Mail: \n{}", result.getExceptionOpt().get().toString(), result);
					}
				} else if(result.postponed()) {
					if(logger.isDebugEnabled()) {
						logger.debug("Mail sending was postponed. Subject: '{}'", subjectAsString(result.getMimeMessage()));
					}
					if(logger.isTraceEnabled()) {
						logger.trace("Mail: \n{}", result);
					}
				} else if(result.wasSent()) {
					if(logger.isDebugEnabled()) {
						logger.debug("Mail was sent. Subject: '{}'", subjectAsString(result.getMimeMessage()));
					}
					if(logger.isTraceEnabled()) {
						logger.trace("Mail: \n{}", result);
					}
				} else {
					if(logger.isErrorEnabled()) {
						logger.error("Mail was not sent due to unknown error. Mail: \n{}", result);
					}
				}
			}
		}
	};

}
