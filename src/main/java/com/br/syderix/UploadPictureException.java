/*
 * Checked exception with the standard message and cause constructors. It adds no state, so callers
 * tell this failure apart only by its type.
 */
package com.br.syderix;

/**
 * Upload picture to server error.
 */
public class UploadPictureException extends Exception {
    public UploadPictureException() {
    }

    public UploadPictureException(String detailMessage) {
        super(detailMessage);
    }

    public UploadPictureException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UploadPictureException(Throwable throwable) {
        super(throwable);
    }
}
