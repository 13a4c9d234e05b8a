/*
 * Read-only view of a mail: its MimeMessage and a text rendering.
 */
package com.zalralix.toolkit.email;

import javax.mail.internet.MimeMessage;

interface MiEmailInspector {

	MimeMessage getMimeMessage();

	String asString();

}
