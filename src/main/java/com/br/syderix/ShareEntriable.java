/*
 * Implemented by screens that produce the ShareEntry to send for a share flag.
 */
package com.br.syderix;

public interface ShareEntriable {
    ShareEntry getShareEntry(int flag);
}
