/*
 * Holds one requested resource: its path, downloaded bytes, status code, timestamp and final
 * length, all filled in by the resource provider.
 */
package pl.ixmevan.dea.resource;

import java.io.InputStream;

import pl.ixmevan.dea.ByteArray;

public class DEAResource {

	public String name;
	public ByteArray content;
	public int code;
	public int ts;
	public int length;

	public DEAResource(String name) {
		super();
		content = new ByteArray();
		this.name = name;
	}

	public InputStream getInputStream() {
		return content != null ? content.getInputStream() : null;
	}

}
