/*
 * Stores resources as files in the app's private data directory, one folder per node identity, at
 * <identity hex>/cache/<resource name>. Every lookup goes through getPath, which refuses names
 * that resolve outside that folder. The file's modification time holds the resource timestamp:
 * addToCache writes it and getDate reads it back in seconds.
 */
package pl.ixmevan.service;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.resource.DEAResource;
import pl.ixmevan.dea.resource.IResourceCache;
import pl.ixmevan.dea.session.DEASession;

//TODO move common parts to base
//TODO join device id and resource name and move to cache interface
public class AndroidResourceCache implements IResourceCache {

	private Context ctx;

	private static final String TAG = "AndroidResourceCache";
	private static final Logger log = Logger.getLogger(AndroidResourceCache.class.getName());

	public AndroidResourceCache(Context ctx) {
		this.ctx = ctx;
	}

	// TODO move to AbstractCache
	private File getPath(String device_id, String path, boolean ensure) {
		File base = getDataPath(device_id + "/cache", false);
		File result = new File(base, path);
		// Canonical paths resolve .. and links, so a name like ../../x that escapes the cache
		// folder gives null. The appended separator also rejects the folder itself and siblings
		// that share its prefix, such as cache2.
		if (!isInside(base, result))
			return null;
		if (ensure) {
			File parent = result.getParentFile();
			parent.mkdirs();
		}
		return result;
	}

	private static boolean isInside(File base, File file) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	public Date getLastModificationDate(String path, String device_id) {
		File f = getPath(device_id, path, false);
		return f != null && f.exists() ? new Date(f.lastModified()) : null;
	}

	@Override
	public void addToCache(DEAResource resource, DEASession session) {
		File f = getPath(session.node.public_identity.toHex(), resource.name, true);
		if (f == null) {
			log.severe("Failed to store in cache " + resource.name);
			return;
		}
		if (f.exists())
			f.delete();
		ByteArray ba = resource.content;
		try {
			try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
				out.write(ba.bytes, 0, ba.length());
			}

			// resource.ts counts as seconds here; multiplying by 1000L in long arithmetic gives
			// milliseconds without int overflow.
			f.setLastModified(resource.ts * 1000L);

			log.fine("CACHE updated " + resource.name);

		} catch (Exception e) {
			log.severe("Failed to store in cache " + resource.name);
			e.printStackTrace();
		}
	}

	@Override
	public ByteArray getFromCache(String path, DEASession session) {
		File f = getPath(session.node.public_identity.toHex(), path, false);
		if (f == null || !f.exists()) {
			log.fine("CACHE miss " + path);
			return null;
		} else {
			log.fine("CACHE hit " + path);
		}
		try {
			ByteArray ba = new ByteArray();
			try (FileInputStream in = new FileInputStream(f)) {
				ba.copyStream(in);
			}
			return ba;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// TODO move to AbstractCache
	@Override
	public int getDate(String path, DEASession session) {
		File f = getPath(session.node.public_identity.toHex(), path, false);
		if (f == null || !f.exists()) {
			return 0;
		}
		// Returns seconds, the inverse of the 1000L factor in addToCache, truncated to int; 0
		// means there is no cached copy.
		return (int) (f.lastModified() / 1000);
	}

	@Override
	public void remove(String public_identity) {
		// Deletes this identity's cache directory under the data dir. If it is missing, nothing
		// happens.
		File rootPath = getDataPath(public_identity + "/cache", false);
		if (rootPath.exists()) {
			FileUtils.deleteQuietly(rootPath);
		}
	}

	private File getDataPath(String subpath, boolean ensure) {
		// getDir creates the private directory if needed; ensure creates only the parent of the
		// requested path, not the path itself.
		File root = ctx.getDir("data", Context.MODE_PRIVATE);
		File result = new File(root, subpath);
		if (ensure) {
			File parent = result.getParentFile();
			parent.mkdirs();
		}
		return result;
	}

}
