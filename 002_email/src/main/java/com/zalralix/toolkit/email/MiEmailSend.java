/*
 * Combines the optional-predicate send with the plain send methods.
 */
package com.zalralix.toolkit.email;

interface MiEmailSend extends MiEmailSendPredicate, MiEmailSendBase {
}
