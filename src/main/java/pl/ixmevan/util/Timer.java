/*
 * Measures milliseconds since construction or the last reset, and logs messages with that duration
 * appended.
 */
package pl.ixmevan.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Timer {
	public final Logger log;

	public long startTime;

	public Timer(Object obj) {
		this(Logger.getLogger(obj.getClass().getName()));
	}
	
	public Timer(Logger log) {
		this.log = log;
		reset();
	}
	
	public void reset() {
		startTime = System.currentTimeMillis();
	}
	
	
    public long  log(String msg) {
    	return log(Level.FINE, msg);
    }

    public long  log(Level level, String msg) {
    	// The duration is taken before the level check, so it is returned even when nothing is
    	// logged. A message "load" after 42 ms logs as "load [42ms]".
    	long duration = getDuration();
        if (log.isLoggable(level)) {
        	log.log(level,String.format("%s [%dms]", msg, duration));
        }
        return duration;
    }	

	public long getDuration() {
		return System.currentTimeMillis() - startTime;
	}				
	
}
