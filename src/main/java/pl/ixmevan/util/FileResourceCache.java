/*
 * Caches resource bytes as files under .resourceCache/<device id hex>/cache/<name>, relative to
 * the working directory. Each file's modification time holds the resource timestamp in seconds.
 * Every lookup goes through getPath, which rejects names that resolve outside the device's cache
 * folder.
 */
package pl.ixmevan.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.resource.DEAResource;
import pl.ixmevan.dea.resource.IResourceCache;
import pl.ixmevan.dea.session.DEASession;

public class FileResourceCache implements IResourceCache {

	
	private static final Logger log = Logger.getLogger(FileResourceCache.class.getName());
	
	/**
	 * A name of "../x" resolves outside base and yields null, while "img/a.png" is accepted.
	 */
	private File getPath(ByteArray deviceId, String name, boolean create) {
		File base = new File(".resourceCache", deviceId.toHex() + "/cache");
		String appendix = deviceId.toHex() + "/cache/" + name;
		if (!isWithin(base, new File(".resourceCache", appendix))) {
			log.log(Level.WARNING, "CACHE rejected name " + name);
			return null;
		}
		return getDataPath(appendix, create);
	}

	private static boolean isWithin(File base, File path) {
		try {
			String basePath = base.getCanonicalPath();
			// Appending the separator stops a sibling such as "cacheX" from matching "cache", and
			// rejects base itself.
			return path.getCanonicalPath().startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public void addToCache(DEAResource resource, DEASession session) {
		File path = getPath(session.node.public_identity, resource.name, true);
		if (path == null) {
			log.log(Level.SEVERE, "Failed to store in cache " + resource.name);
			return;
		}
		// With create set, getDataPath has just made this path as an empty directory through
		// mkdirs, so this delete removes it, or an older cached file, before the new file is
		// written.
		if (path.exists()) {
			path.delete();
		}
		ByteArray data = resource.content;
		try {
			FileOutputStream fos = new FileOutputStream(path);
			BufferedOutputStream out = new BufferedOutputStream(fos);
			out.write(data.bytes, 0, data.length());
			out.close();
			// ts is in seconds and becomes milliseconds here; getDate divides it back, so ts 1000
			// is stored as 1000000 ms.
			path.setLastModified(resource.ts * 1000l);
			log.log(Level.FINE, "CACHE updated " + resource.name);
		} catch (Exception e) {
			log.log(Level.SEVERE, "Failed to store in cache " + resource.name);
			e.printStackTrace();
		}
	}

	@Override
	public ByteArray getFromCache(String name, DEASession session) {
		File path = getPath(session.node.public_identity, name, false);
		// A rejected name and an absent file both count as a miss.
		if (path == null || !path.exists()) {
			log.log(Level.FINE, "CACHE miss " + name);
			return null;
		}
		log.log(Level.FINE, "CACHE hit " + name);
		try {
			ByteArray res = new ByteArray();
			try (FileInputStream in = new FileInputStream(path)) {
				res.copyStream(in);
			}
			return res;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int getDate(String name, DEASession session) {
		File path = getPath(session.node.public_identity, name, false);
		if (path == null || !path.exists()) {
			return 0;
		}
		// Returns whole seconds, matching the resource ts; 0 means no cached file.
		return (int) (path.lastModified() / 1000l);
	}

	@Override
	public void remove(String name) {
		File path = getDataPath(name + "/resource", false);
		if (path.exists()) {
		}
	}

	private File getDataPath(String appendix, boolean create) {
		File path = new File(".resourceCache", appendix);
		if (create) {
			path.mkdirs();
		}
		return path;
	}

}
