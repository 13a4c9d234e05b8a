/*
 * Send entry points: default, one declared to throw, one with a sendNow flag.
 */
package com.zalralix.toolkit.email;

interface MiEmailSendBase {

	MiEmail.MiEmailResult send();

	MiEmail.MiEmailResult sendException() throws Exception;

	MiEmail.MiEmailResult send(boolean sendNow);

}
