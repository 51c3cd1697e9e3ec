/*
 * Holds string keys for intent extras plus one custom intent action name.
 */
package com.br.syderix;

public class IntentOptions {
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_TEXT = "text";
	public static final String EXTRA_URL = "url";
	
	public static final String ACTION_CONTACT_CARD = "com.br.syderix.action.CONTACT_CARD_QR";
}
