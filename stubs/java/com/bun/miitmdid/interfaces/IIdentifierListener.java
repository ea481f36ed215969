package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA identifier SDK's listener (old 1.0.x API).
 */
public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
