/*
 * Integer ids for the binding variables; setVariable in each binding dispatches on them.
 */
package com.cymevex.qhkh;

public class BR {
    public static final int _all = 0;
    public static final int clickProxy = 1;
    public static final int viewModel = 2;
}
