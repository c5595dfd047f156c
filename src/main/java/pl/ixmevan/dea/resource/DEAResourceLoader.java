/*
 * Per-session queue of download tasks held in insertion order, so requests go out one at a time
 * from the head, and removing a task sends the request of whichever is next. Byte totals across
 * tasks feed progress events.
 */
package pl.ixmevan.dea.resource;

import java.util.Iterator;
import java.util.LinkedHashMap;

import pl.ixmevan.events.Event;
import pl.ixmevan.events.ProgressEvent;

class DEAResourceLoader {

	private LinkedHashMap<Integer, DEAResourceTask> tasks;

	private int totalRequested;
	private int totalLoaded;

	public DEAResourceLoader() {
		tasks = new LinkedHashMap<Integer, DEAResourceTask>();
	}

	public synchronized void addTask(DEAResourceTask drt) {
		if (!tasks.containsKey(drt.getKey())) {
			tasks.put(drt.getKey(), drt);
			// Only the first queued task is sent at once, while later ones wait for removeTask;
			// duplicate keys are ignored.
			if (tasks.size() == 1) {
				drt.sendRequestPacket();
			}
		}
	}

	public synchronized void removeTask(DEAResourceTask drt) {
		drt.stopRequestTimer();
		tasks.remove(drt.getKey());
		// Resends the request of whichever task is now first, even if that one was already
		// requested.
		Iterator<DEAResourceTask> it = tasks.values().iterator();
		if(it.hasNext()) {
			DEAResourceTask ntask = it.next();
			ntask.sendRequestPacket();
		}
	}

	public DEAResourceTask getTask(int taskkey) {
		return tasks.get(taskkey);
	}

	public void addChunk(DEAResourceTask task, int offset, int length) {
		totalLoaded += task.addChunk(offset, length);
	}

	public void setSize(DEAResourceTask task, int size) {
		task.setSize(size);
	    task.getResource().content.setLength(size);
		totalRequested += size;
	}

	public Event getProgressEvent() {
		ProgressEvent evt = new ProgressEvent("progress", false, false);
		evt.bytesTotal = totalRequested;
		evt.bytesLoaded = totalLoaded;
		return evt;
	}

}
