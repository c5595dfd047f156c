/*
 * Base SAX handler that parses an XML stream, plain or gzip-compressed, into a result of type T.
 * parse runs a SAX parser with this object as handler. Each element is filtered by its devices
 * attribute, and kept elements go through the startTag and endTag hooks while the objects those
 * hooks build are stacked. Subclasses override the hooks and push, and getResult, which parse
 * returns, reads what they built.
 */
package pl.ixmevan.service;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Stack;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pl.ixmevan.dea.client.ConnectionManager;
import pl.ixmevan.util.Timer;

public abstract class AbstractParser<T> extends DefaultHandler {

	/**
	 * Objects built by startTag for the open, kept elements; the top is also held in currentTag.
	 */
	private Stack tags = new Stack();
	/**
	 * One flag per open element, true when that element is processed; startElement pushes and
	 * endElement pops, so the two stay in step.
	 */
	private Stack<Boolean> processFlagStack = new Stack<Boolean>();
	private String deviceId;

	private static final SAXParserFactory factory = SAXParserFactory.newInstance();

	protected ConnectionManager connection;

	public AbstractParser(ConnectionManager connection) {
		this.connection = connection;
		deviceId = connection.getDeviceId();
	}

	public T parse(InputStream xmlStream) throws Exception {

		Timer t = new Timer(getClass().getSimpleName());
		try {
			SAXParser saxParser = factory.newSAXParser();
			processFlagStack.clear();
			processFlagStack.push(true); // flag for root element

			boolean isGzip = false;
			// Reads the first two bytes and compares them with the gzip magic number, low byte
			// first as gzip stores it, then rewinds; the stream must support mark and reset.
			xmlStream.mark(2);
			if (xmlStream.read() == (GZIPInputStream.GZIP_MAGIC & 0xff)) {
				if (xmlStream.read() == ((GZIPInputStream.GZIP_MAGIC >> 8) & 0xff)) {
					isGzip = true;
				}
			}
			xmlStream.reset();
			if (isGzip) {
				GZIPInputStream gzStream = new GZIPInputStream(xmlStream);
				try {
					saxParser.parse(gzStream, this);
				} finally {
					gzStream.close();
				}
			} else {
				saxParser.parse(xmlStream, this);
			}
			return getResult();
		} finally {
			t.log("parsing");
		}
	}

	/**
	 * Prints the stack trace and returns null instead of throwing when parsing fails.
	 */
	public T parseSafe(InputStream xmlStream) {
		try {
			return parse(xmlStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public abstract T getResult();

	// external entities are never resolved
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		HashMap<String, String> attrMap = mapAttributes(attributes);
		// An element is processed only if its own devices attribute allows this device and its
		// parent was processed, so an excluded element hides its whole subtree. The flag is pushed
		// either way so endElement can pop it.
		if (processFlagStack.push(checkDeviceId(attrMap) && processFlagStack.peek())) {
			Object child = startTag(uri, qName, attrMap);
			push(child);
		}
	}

	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		// endTag runs before pop, so the hook still sees the closing element as currentTag at its
		// own depth.
		if (processFlagStack.pop()) {
			endTag(uri, qName);
			pop();
		}
	}

	protected Object rootTag;
	protected Object currentTag;
	protected int currentDepth;

	protected void push(Object childTag) {
		if (rootTag == null)
			rootTag = childTag;
		currentTag = tags.push(childTag);
		currentDepth = tags.size();
	}

	protected void pop() {
		tags.pop();
		currentTag = tags.empty() ? null : tags.peek();
		currentDepth = tags.size();
	}

	protected Object startTag(String uri, String qName, HashMap<String, String> attrMap) throws SAXException {
		return qName;
	}

	protected void endTag(String uri, String qName) throws SAXException {
	}

	// TODO move functions below to util
	protected HashMap<String, String> mapAttributes(Attributes attributes) {
		HashMap<String, String> m = new HashMap<String, String>(attributes.getLength());
		for (int a = 0; a < attributes.getLength(); a++)
			m.put(attributes.getQName(a), attributes.getValue(a));
		return m;
	}

	/**
	 * Example: devices="tablet;demo" with device id demo keeps the element; with no devices
	 * attribute, every device keeps it.
	 */
	protected boolean checkDeviceId(HashMap<String, String> attrMap) {
		String visibility = attrMap.get("devices");
		return visibility == null || Arrays.asList(visibility.split(";")).contains(deviceId);
	}

}
