package com.fendara.pac;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import renreNo.RenreNo;

/** Gives XrayService the binding's answers that the stand-in never gives. */
@Implements(RenreNo.class)
public class ShadowRenreNo {
    /**
     * Null by default. Each test sets the answer it needs.
     */
    static String freePorts;

    @Implementation
    protected static String getFreePorts(long count) {
        return freePorts;
    }
}
