/*
 * Runs per-address retry timers on one shared Timer: setTimeout schedules a Task that fires after
 * each timeout period, calling onRetry a limited number of times and then onTimeout. Tasks are
 * held in a map keyed only by address, so each address has at most one pending timeout. Every map
 * change happens under the manager's lock. When the connector reports "stopped", each task is
 * cancelled and removed.
 */
package pl.ixmevan.dea.retransmission;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import pl.ixmevan.dea.DEAAddress;
import pl.ixmevan.dea.DEAConnectorEvent;
import pl.ixmevan.dea.DEAManager;
import pl.ixmevan.events.EventListener;

public class DEATimeoutManager {

    private static final Logger log = Logger.getLogger(DEATimeoutManager.class.getName());

    private Timer timer = new Timer("DEATimeoutManager timer");
    private HashMap<DEAAddress, Task> tasks = new HashMap<DEAAddress, Task>();

    public DEATimeoutManager(DEAManager mgr) {
        mgr.connector.addEventListener("stopped", new EventListener<DEAConnectorEvent>() {
            @Override
            public void onEvent(DEAConnectorEvent event) {
                synchronized (DEATimeoutManager.this) {
                    for (Iterator<Map.Entry<DEAAddress, Task>> it = tasks.entrySet().iterator(); it.hasNext(); ) {
                        it.next().getValue().cancel();
                        it.remove();
                    }
                    // purge drops the cancelled tasks from the timer's queue.
                    timer.purge();
                }
            }
        });
    }

    public void setTimeout(DEAAddress id, int tag, Runnable onRetry, Runnable onTimeout, int timeout) {
        // Defaults to six retries. With a timeout of 500, retries fire from 500 to 3000 ms and
        // onTimeout fires at 3500 ms.
        setTimeout(id, tag, onRetry, onTimeout, timeout, 6);
    }

    public synchronized void setTimeout(DEAAddress id, int tag, Runnable onRetry, Runnable onTimeout, int timeout, int maxRetries) {
        clearTimeout(id, tag);
        Task task = new Task(id, tag, onRetry, onTimeout, maxRetries);
        tasks.put(id, task);
        // The task first runs after timeout ms and then every timeout ms; it counts its own runs.
        timer.schedule(task, timeout, timeout);
    }

    /**
     * Removes by address alone, ignoring tag, so any pending task for that address is cancelled
     * whatever tag it was set with.
     */
    public synchronized void clearTimeout(DEAAddress id, int tag) {
        Task t = tasks.remove(id);
        if (t != null)
            t.cancel();
    }

    private class Task extends TimerTask {
        private DEAAddress id;
        private int tag;
        private Runnable onRetry, onTimeout;
        private int maxRetries, counter;

        Task(DEAAddress id, int tag, Runnable onRetry, Runnable onTimeout, int maxRetries) {
            super();
            this.id = id;
            this.tag = tag;
            this.onRetry = onRetry;
            this.onTimeout = onTimeout;
            this.maxRetries = maxRetries;
        }

        @Override
        public void run() {
            // Exceptions are caught so a failing callback does not end the Timer thread, which
            // would stop every other pending task.
            try {
                // Runs 1 through maxRetries call onRetry. The next run cancels the task through
                // clearTimeout and then calls onTimeout if one was given.
                if (++counter <= maxRetries) {
                    DEATimeoutManager.log.finest(String.format("retry #%d %s", counter, this));
                    onRetry.run();
                } else {
                    DEATimeoutManager.log.info("timeout: " + this);
                    clearTimeout(id, tag);
                    if (onTimeout != null)
                        onTimeout.run();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return String.format("Task[%s] %s\n", id, onRetry);
        }

        @Override
        public int hashCode() {
            // Hash and equality use only the address, matching the map key.
            return id.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Task other = (Task) obj;
            if (!id.equals(other.id))
                return false;
            return true;
        }
    }
}
