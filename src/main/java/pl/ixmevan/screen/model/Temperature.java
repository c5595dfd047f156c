/*
 * Value control with fixed scaling of gain 0.1 and offset -1000, which replace whatever the Value
 * constructor set.
 */
package pl.ixmevan.screen.model;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

import pl.ixmevan.dea.client.ConnectionManager;

public class Temperature extends Value {

	public Temperature(ConnectionManager cnx, Map<String, String> attributes) {
		super(cnx, attributes);
		this.gain = 0.1f;
		this.offset = -1000;
		// When no format was given, numbers are formatted with the pattern "0.0" and English
		// symbols, so the decimal separator is a dot.
		if (this.format == null) {
			this.fmt = new DecimalFormat(format == null ? "0.0" : format, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		}
	}
}
