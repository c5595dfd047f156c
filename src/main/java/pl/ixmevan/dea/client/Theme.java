/*
 * Reads a zip stream into theme elements, one per entry, with bitmaps made by the given factory,
 * and keeps them sorted by lower key through binary-search insertion; getBitmap walks that order
 * to choose a bitmap for an id.
 */
package pl.ixmevan.dea.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Theme {
	private static int cnt;
	public ArrayList<ThemeElement> elements;
	
	public Theme(ResourceFactory bmpFactory, InputStream stream) throws IOException {
        elements = new ArrayList<ThemeElement>(8);		
		
        ZipInputStream zin = new ZipInputStream(stream);
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
    		ThemeElement te = new ThemeElement(bmpFactory, zin, entry);
    		int idx = Collections.binarySearch(elements, te);
    		if(idx < 0) {
    			idx = -(idx + 1);
    		} 
    		elements.add(idx, te);
        }
        
        System.out.printf("%d themes\n", ++cnt);
	}
	
	public Object getBitmap(int id) {
		Iterator<ThemeElement> it = elements.iterator();
		if(!it.hasNext()) {
			return null;
		}
		
		ThemeElement el = it.next();
		// Takes the first element whose upper key is at least id; ids beyond all ranges get the
		// last element.
		while(it.hasNext() && el.maxKey < id) {
			el = it.next();
		}

		return el.bitmap;
	}
}
