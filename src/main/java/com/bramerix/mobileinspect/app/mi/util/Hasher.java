/*
 * Starts at 17 and folds in each value as 31 times the running code plus the value's hash, so
 * order matters. For example, hash("a") gives 17*31+97=624, and then hash(null) gives
 * 624*31=19344.
 */
package com.bramerix.mobileinspect.app.mi.util;

/**
 * Builds a hash code from the values given in turn; null counts as 0.
 */
public class Hasher {

    private int hashCode = 17;

    public Hasher hash(Object value) {
        hashCode = 31 * hashCode + (value == null ? 0 : value.hashCode());
        return this;
    }

    public int getHashCode() {
        return hashCode;
    }
}
