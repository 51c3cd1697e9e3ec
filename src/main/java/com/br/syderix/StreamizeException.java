/*
 * Checked exception that adds nothing to Exception. Its four constructors accept an optional
 * detail message and an optional cause.
 */
package com.br.syderix;

public class StreamizeException extends Exception {
    public StreamizeException() {
    }

    public StreamizeException(String detailMessage) {
        super(detailMessage);
    }

    public StreamizeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public StreamizeException(Throwable throwable) {
        super(throwable);
    }
}
