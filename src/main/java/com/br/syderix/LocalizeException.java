/*
 * Checked exception that localize throws when a URL is malformed or its download fails.
 */
package com.br.syderix;

public class LocalizeException extends Exception {
	
	public LocalizeException() {
		super();
	}
	
	public LocalizeException(String msg) {
		super(msg);
	}
	
	public LocalizeException(String msg,Throwable cause) {
		super(msg, cause);
	}
	
	public LocalizeException(Throwable cause) {
		super(cause);
	}

}
