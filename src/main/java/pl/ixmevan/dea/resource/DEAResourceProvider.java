/*
 * Downloads files and channel history over a session: loadFile and loadChannelHistory queue tasks
 * on a per-session DEAResourceLoader kept in session data, and packet handlers drive them. Reply
 * packets (kind 162) carry chunks written at their offset; once complete, the resource is cached,
 * config files are announced, the listener is called and the next task starts. Error packets (kind
 * 226) end a task with a code and no content, and notify packets (kind 34) become UPDATED events.
 * Handlers lock the loader so queue changes never interleave.
 */
package pl.ixmevan.dea.resource;

import java.util.logging.Logger;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.DEAManager;
import pl.ixmevan.dea.DEAPacket;
import pl.ixmevan.dea.DEAPacketAttributes;
import pl.ixmevan.dea.DEAPacketEvent;
import pl.ixmevan.dea.DEAProtocol;
import pl.ixmevan.dea.session.DEASession;
import pl.ixmevan.events.Event;
import pl.ixmevan.events.EventDispatcher;
import pl.ixmevan.events.EventListener;

public class DEAResourceProvider extends EventDispatcher<Event>{
	
	private static final Logger log = Logger.getLogger(DEAResourceProvider.class.getName());
		
	static final String RESOURCE_LOADER_SESSION_KEY = DEAResourceLoader.class.getName();
	public static final int CODE_NOT_FOUND = 404;
	public static final int CODE_NOT_MODIFIED = 302;
	
	public static final String TYPE_HISTORY = "history";
	
	public static final String DIR_IMAGES = "images/";
	public static final String DIR_CONFIG = "config/";
	public static final String DIR_THEMES = "themes/";
	
	public static final String CONFIG_FILE_SCREEN = "display.xml";
	public static final String CONFIG_FILE_MENU = "remote.xml";

	/**
	 * Optional; when null, loadFile skips cached dates and finished files are neither cached nor
	 * announced.
	 */
	public IResourceCache cache;
	
	/**
	 * The handlers are instance fields, initialized before this constructor body runs, so they are
	 * non-null when registered here.
	 */
	public DEAResourceProvider(DEAManager dea) {
		dea.session.addHandler(162, onResourceReply);
		dea.session.addHandler(34, onResourceNotify);
		dea.session.addHandler(226, onResourceError);
	}

	private EventListener<DEAPacketEvent> onResourceReply = new EventListener<DEAPacketEvent>() {
		public void onEvent(DEAPacketEvent event) {
			final DEAPacket p = event.packet;
			// Replies are matched to tasks by the sequence attribute, used as the task key.
			Integer taskkey = (Integer) p.get(DEAProtocol.A_SEQUENCE);
			Integer code = (Integer) p.get(DEAProtocol.A_CODE);
			Integer length = (Integer) p.get(DEAProtocol.A_LENGTH);
			Integer ts = (Integer) p.get(DEAProtocol.A_TIMESTAMP);
			
			DEAResourceLoader resourceLoader = getResourceLoader(event.session);
			synchronized (resourceLoader) {
				DEAResourceTask task = resourceLoader.getTask(taskkey);
				// odrzuc nieoczekiwana odpowiedz
				if(task == null) {
					return;
				}
				
				DEAResource resource = task.getResource();

				// 302: NotModified
				if (code != null && code == CODE_NOT_MODIFIED) {
					// A not-modified reply ends the task without calling its listener; loadFile
					// has already delivered any cached copy.
					log.fine(resource.name + " - not modified");
					resourceLoader.removeTask(task);
					return;
				}
				
				ByteArray dataBa = (ByteArray) p.get(DEAProtocol.A_DATA);
	
				Integer offset = (Integer) p.get(DEAProtocol.A_OFFSET);
				int filesize = task.getSize();

				if (offset == null) {
					offset = 0;
				}
	
				if (offset > 0 && filesize == 0) {
					// jesli offset>0 i nie znamy dlugosci pliku to znaczy, ze zle pakiety doszly
					System.out.println("MISSING FILE SIZE!!!!");
					// An error packet of kind 0xe2 carrying this reply's sequence is sent, the
					// reply is dropped from the sender, and a fresh task for the same resource
					// goes behind any other queued tasks.
					DEAPacket answer = new DEAPacket(0xe2, 0);
					answer.put(DEAProtocol.A_SEQUENCE, p.getSeq());
					event.session.sender.send(answer);
					event.session.sender.removePacket(p.getSeq());
					DEAResourceTask ntask = new DEAResourceTask(event.session, resource, task.getAttrs(), task.getFunc());
					resourceLoader.removeTask(task);
					resourceLoader.addTask(ntask);
					return;
				}
				
				// file timestamp
				if (ts != null) {
					task.getResource().ts = ts;
				}
	
				// file length
				if (length != null) {
					// Sizing the task also sets the content length and adds to the loader's
					// requested total.
					resourceLoader.setSize(task, length);
				}
	
				// A chunk starting beyond the bytes written so far means one was lost, e.g.
				// position 4096 with offset 8192; the restart follows the same steps as above.
				if (offset - resource.content.position > 0) {
					// missing chunk / packet error, restart the task
					System.err.println("CORRUPTED RESOURCE FILE!!!!! " + resource.name);
					DEAPacket answer = new DEAPacket(0xe2, 0);
					answer.put(DEAProtocol.A_SEQUENCE, p.getSeq());
					event.session.sender.send(answer);
					event.session.sender.removePacket(p.getSeq());
					DEAResourceTask ntask = new DEAResourceTask(event.session, resource, task.getAttrs(), task.getFunc());
					resourceLoader.removeTask(task);
					resourceLoader.addTask(ntask);
					return;
				}
	
				resourceLoader.addChunk(task, offset, dataBa.length());
				
				dispatchEvent(resourceLoader.getProgressEvent());
				
				// Writing at the packet's offset makes a repeated chunk overwrite its earlier copy
				// instead of appending.
				resource.content.position = offset;
				resource.content.writeBytes(dataBa.bytes);
				
				// complete ?
				if (task.isComplete()) {
					resource.content.position = 0;
					resource.length = resource.content.length();
					log.fine(resource.name + " loaded");
					if(cache != null) {
						cache.addToCache(resource, event.session);
						// Config files are announced with events named after the file, and only
						// once they are cached.
						if(resource.name.equals(CONFIG_FILE_MENU)) {
							dispatchEvent(new Event(CONFIG_FILE_MENU));
						} else if(resource.name.equals(CONFIG_FILE_SCREEN)) {
							dispatchEvent(new Event(CONFIG_FILE_SCREEN));
						}
					}
					// The listener runs before removal, so the next task's request goes out only
					// after the callback returns.
					task.callListener();
					resourceLoader.removeTask(task);
				}
			}
		}
	};

	private EventListener<DEAPacketEvent> onResourceNotify = new EventListener<DEAPacketEvent>() {
		public void onEvent(DEAPacketEvent event) {
			dispatchEvent(new DEAResourceEvent(DEAResourceEvent.UPDATED, event.packet.getString(DEAProtocol.A_PATH), event.session));
		}
	};

	private EventListener<DEAPacketEvent> onResourceError = new EventListener<DEAPacketEvent>() {
		public void onEvent(DEAPacketEvent event) {
			final DEAPacket p = event.packet;
			int key = (Integer) p.get(DEAProtocol.A_SEQUENCE);
			int errorCode = (Integer) p.get(DEAProtocol.A_CODE);
			DEAResourceLoader resourceLoader = getResourceLoader(event.session);
			synchronized (resourceLoader) {
				DEAResourceTask task = resourceLoader.getTask(key);
				// odrzuc nieoczekiwana odpowiedz
				if(task == null) {
					return;
				}
				DEAResource resource = task.getResource();
				log.severe(resource.name + " - RESOURCE ERROR");
				// Null content together with the error code is how listeners see a failed load.
				resource.content = null;
				resource.code = errorCode;
				task.callListener();
				resourceLoader.removeTask(task);
			}
		}
	};

	private DEAResourceLoader getResourceLoader(DEASession session) {
		DEAResourceLoader drl = (DEAResourceLoader) session.getData(RESOURCE_LOADER_SESSION_KEY);
		if (drl == null) {
			drl = new DEAResourceLoader();
			session.putData(RESOURCE_LOADER_SESSION_KEY, drl);
		}
		return drl;
	}

	public void loadFile(String path, DEASession session, LoaderListener<DEAResource> rl, boolean fresh) {
		DEAResource resource = new DEAResource(path);
		// A cached date of 0 means there is no usable copy, so no timestamp is sent and the full
		// file is requested.
		int fileDate = cache != null ? cache.getDate(path, session) : 0;
		
		DEAPacketAttributes attrs = new DEAPacketAttributes();
		attrs.put(DEAProtocol.A_PATH, path);
		if(fileDate != 0) {
			attrs.put(DEAProtocol.A_TIMESTAMP, fileDate);
		}
		DEAResourceTask task = new DEAResourceTask(session, resource, attrs, rl);
		
		// With a cached copy, the listener is served at once through a separate task marked not
		// modified, while the real task still asks the server for changes; empty cached content is
		// not delivered.
		if (fileDate > 0) {
			DEAResource cresource = new DEAResource(path);
			DEAResourceTask ctask = new DEAResourceTask(session, cresource, attrs, rl);
			log.fine(path + " - getting from cache");
			cresource.content = cache.getFromCache(cresource.name, session);
			cresource.code = CODE_NOT_MODIFIED;
			cresource.content.position = 0;
			cresource.length = cresource.content.length();
			if(cresource.length > 0) {
				ctask.callListener();
			}
			// ctask is never sent, so its request timer is not needed.
			ctask.stopRequestTimer();
		}
			
		log.fine(path + " - adding task...");
		// The task is always queued, so a cached file is both delivered now and revalidated, and a
		// 302 reply then ends it silently.
		getResourceLoader(session).addTask(task);
	}

	/**
	 * Requests a channel's history as a resource named after the channel, which DEAHistoryResource
	 * checks against the name embedded in the data.
	 */
	public void loadChannelHistory(String channel, DEASession session, LoaderListener<DEAResource> rl) {
		DEAResource resource = new DEAResource(channel);
		DEAPacketAttributes attrs = new DEAPacketAttributes();
		attrs.put(DEAProtocol.A_TYPE, TYPE_HISTORY);
		attrs.put(DEAProtocol.A_CHANNEL, channel);
		DEAResourceTask task = new DEAResourceTask(session, resource, attrs, rl);
		
		getResourceLoader(session).addTask(task);
	}

}
