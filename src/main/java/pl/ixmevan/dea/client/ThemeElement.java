/*
 * One theme bitmap covering an inclusive id range parsed from the zip entry name; equality uses
 * both bounds while ordering uses only the lower one.
 */
package pl.ixmevan.dea.client;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ThemeElement implements Comparable<ThemeElement> {
	/**
	 * Entry names must end in _min_max plus an extension, e.g. sky_10_20.png gives keys 10 and 20.
	 */
	private static final Pattern THEME_PATTERN = Pattern.compile("\\S*_(\\d+)_(\\d+)\\.\\S+");
	
	public short minKey, maxKey;
	public Object bitmap;

	public ThemeElement(ResourceFactory<Object> bmpFactory, ZipInputStream zin, ZipEntry entry) throws IOException {
		String s = entry.getName();
		Matcher m = THEME_PATTERN.matcher(s);
		
		// A name that does not match leaves both keys at 0 and bitmap null, and the factory never
		// reads that entry.
		if(m.matches()) {
			minKey = new Short(m.group(1));
			maxKey = new Short(m.group(2));
			
			bitmap = bmpFactory.create(zin);
		}
	}

	public boolean inRange(int id) {
		return (minKey <= id && id <= maxKey);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + minKey;
		return prime * result + maxKey;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ThemeElement other = (ThemeElement) obj;
		if (minKey != other.minKey)
			return false;
		return (maxKey == other.maxKey);
	}

	public int compareTo(ThemeElement te) {
		return Integer.signum(minKey - te.minKey);
	}
	
}
