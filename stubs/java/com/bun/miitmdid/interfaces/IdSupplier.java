package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA identifier SDK's supplier of device identifiers.
 */
public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
