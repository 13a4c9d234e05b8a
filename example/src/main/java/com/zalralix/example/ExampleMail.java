/*
 * Command-line sender on top of the server property handler: it installs itself as the global
 * handler, prints its configuration, turns the mail settings into an email configuration and sends
 * one mail built from the arguments. The mail server is used only when its setting is non-empty,
 * and an empty redirect recipient counts as none.
 */
package com.zalralix.example;

import com.zalralix.configuration.McServerPropertyHandler;
import com.zalralix.toolkit.configuration.info.MiConfigurationInfo;
import com.zalralix.toolkit.email.McEmail;
import com.zalralix.toolkit.email.MiEmail;
import com.zalralix.util.McKey;
import com.zalralix.util.McOpt;
import com.zalralix.util.MiKey;
import com.zalralix.util.MiOpt;

import java.util.Arrays;

/**
 * Reads the configuration folder given by -Dcom.zalralix.config.folder, prints it and sends one mail to the configured
 * SMTP server. Arguments: recipients (separated by ',' or ';'), subject, body lines.
 */
public class ExampleMail extends McServerPropertyHandler {

	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("Arguments: recipients subject [body line ...]");
			System.exit(2);
		}
		// Exit codes: 2 for too few arguments, 1 when the result is not sent, 0 when it is.
		System.exit(send(args).wasSent() ? 0 : 1);
	}

	static MiEmail.MiEmailResult send(String[] args) {
		final ExampleMail configuration = new ExampleMail();
		setPropertyHandler(configuration);
		System.out.println(configuration);

		// Arguments from index 2 on form the body; with exactly two arguments, copyOfRange gives
		// an empty array.
		final MiEmail.MiEmailResult result = McEmail.email(configuration.getEmailConfiguration())
				.to(args[0])
				.subject(args[1])
				.message(Arrays.copyOfRange(args, 2, args.length))
				.send();
		System.out.println(result.asString());
		return result;
	}

	private MiConfigurationInfo.MiEmailConfiguration getEmailConfiguration() {
		final MiKey shortName = McKey.undefined();
		// The filter drops an empty server setting; address and port are looked up again on each
		// call through the installed handler.
		final MiOpt<MiConfigurationInfo.MiMailServer> mailServer = McOpt.opt(getMailServer(shortName))
				.filter(address -> !address.isEmpty())
				.map(address -> new MiConfigurationInfo.MiMailServer() {
					@Override
					public String getAddress() {
						return getMailServerAddress(shortName);
					}

					@Override
					public int getPort() {
						return getMailServerPort(shortName);
					}
				});
		// The recipient is looked up with "" as default and filtered, while from and charset pass
		// null as default and are not filtered.
		final MiOpt<String> emailTo = McOpt.opt(getOutputEmailTo(shortName, "")).filter(to -> !to.isEmpty());
		final MiOpt<String> emailFrom = McOpt.opt(getOutputEmailFrom(shortName, null));
		final MiOpt<String> charset = McOpt.opt(getEmailCharset(shortName, null));
		return new MiConfigurationInfo.MiEmailConfiguration() {
			@Override
			public MiOpt<MiConfigurationInfo.MiMailServer> getMailServer() {
				return mailServer;
			}

			@Override
			public MiOpt<String> getEmailTo() {
				return emailTo;
			}

			@Override
			public MiOpt<String> getEmailFrom() {
				return emailFrom;
			}

			@Override
			public MiOpt<String> getCharset() {
				return charset;
			}
		};
	}

}
