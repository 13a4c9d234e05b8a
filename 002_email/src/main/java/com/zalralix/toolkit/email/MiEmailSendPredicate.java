/*
 * One send method taking an optional Boolean predicate and returning a MiEmailResult.
 */
package com.zalralix.toolkit.email;

import com.zalralix.util.MiOpt;

interface MiEmailSendPredicate {

	MiEmail.MiEmailResult send(MiOpt<Boolean> sendPredicate);

}
