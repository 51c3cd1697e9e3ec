/*
 * Holds a single preferences name constant, PREF, set to barcode.
 */
package com.br.syderix;

public class Prefs {

	public static final String PREF="barcode";
}
