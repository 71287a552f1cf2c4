/*
 * A RuntimeException that keeps the given throwable as its cause, for callers to unwrap through
 * getCause.
 */
package com.bramerix.mobileinspect.app.mi.util;

/**
 * Carries a checked exception, such as a SQLException, out of code that may not throw it.
 */
public class WrappedCheckedException extends RuntimeException {

    public WrappedCheckedException(Throwable cause) {
        super(cause);
    }
}
