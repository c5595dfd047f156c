/*
 * Formats each log record as one line: the date, the time with milliseconds, the logger name
 * padded or cut to 32 characters, the level cut to 3 characters, and the message.
 */
package pl.ixmevan.util;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		String loggerName = record.getLoggerName();
		// Drops the first two dotted segments, so pl.ixmevan.util.Timer prints as util.Timer.
		int i1 = loggerName.indexOf(".");
		if (i1 != -1) {
			int i2 = loggerName.indexOf(".", i1 + 1);
			loggerName = loggerName.substring(i2 != -1 ? i2 + 1 : i1 + 1);
		}
		// Levels are cut to three characters, so WARNING prints as WAR and FINE as FIN.
		return String.format("%1$tY%1$tm%1$td %1$tH:%1$tM:%1$tS.%1$tL %2$-32.32s %3$-3.3s %4$s\n",
				new Date(record.getMillis()), loggerName, record.getLevel(), formatMessage(record));
	}

}
