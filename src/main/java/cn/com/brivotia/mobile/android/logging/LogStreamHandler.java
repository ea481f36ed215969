/*
 * Writes each loggable record through the normal stream path, then formats it again with the
 * handler's formatter and passes the text to IMSSdk.transferLogRecord.
 */
package cn.com.brivotia.mobile.android.logging;

import cn.com.brivotia.mobile.android.IMSSdk;

import java.util.logging.ErrorManager;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class LogStreamHandler extends StreamHandler {

    @Override
    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record)) return;
        // The superclass writes only if an output stream has been set.
        super.publish(record);
        String message = null;
        try {
            message = getFormatter().format(record);
        } catch (Exception exception) {
            // A formatter exception is reported to the ErrorManager, and nothing is forwarded for
            // that record.
            reportError(null, exception, ErrorManager.FORMAT_FAILURE);
            return;
        }
        IMSSdk.transferLogRecord(message);
    }
}
