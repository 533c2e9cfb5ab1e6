/*
 * Formats a throwable's stack trace as text and queues it as a "crash" request together with a
 * handled flag. The two public methods share record and differ only in that flag.
 */
package sdk.main.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends crash reports with the stack trace, marked handled or not.
 */
public class ModuleCrash extends ModuleBase {
    ModuleCrash(CoreInternal coreInternal) {
        super(coreInternal);
    }

    public void recordHandledException(Throwable throwable) {
        record(throwable, true);
    }

    public void recordUnhandledException(Throwable throwable) {
        record(throwable, false);
    }

    private void record(Throwable throwable, boolean handled) {
        StringWriter stackTrace = new StringWriter();
        // printStackTrace writes into the StringWriter instead of stderr, and the output includes
        // the chain of causes.
        throwable.printStackTrace(new PrintWriter(stackTrace));
        Map<String, Object> params = new HashMap<>();
        params.put("error", stackTrace.toString());
        params.put("handled", handled);
        _int.connectionQueue_.sendRequest("crash", params);
    }
}
