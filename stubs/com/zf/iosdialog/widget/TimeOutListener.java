/*
 * Stand-in for the TimeOutListener of the com.zf iOS-style dialog library, which no registry here
 * serves: told when a LoadingDialog has been showing for too long.
 */
package com.zf.iosdialog.widget;

public interface TimeOutListener {
    void timeOutConnectError();
}
