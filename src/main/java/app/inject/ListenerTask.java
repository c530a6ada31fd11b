/*
 * Delivers one ActionResult to the ScanWorker held as the key of a map entry, as a Runnable an
 * executor can run.
 */
package app.inject;

import async.callback.ActionResult;
import async.callback.ScanWorker;

import java.util.Map;

public final class ListenerTask implements Runnable {
        /**
         * The key must be a ScanWorker; run casts it and otherwise fails with ClassCastException.
         */
        public final Map.Entry entry;
        public final ActionResult event;

        public ListenerTask(Map.Entry entry, ActionResult event) {
                super();

                this.entry = entry;
                this.event = event;
        }

        @Override
        public final void run() {
                ((ScanWorker) entry.getKey()).handle(event);
        }
}
