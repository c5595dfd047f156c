/*
 * Immutable temperature sample at a millisecond timestamp, either stored directly or linearly
 * interpolated between two other samples.
 */
package pl.ixmevan.dea.resource;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DEAHistoryItem {

	private final long timestamp;
	private final float temperature;

	public DEAHistoryItem(DEAHistoryItem shortTermItem, DEAHistoryItem longTermItem, long timestamp) {
		this.timestamp = timestamp;
		// point slope
		float slope = (longTermItem.temperature - shortTermItem.temperature)
				/ (longTermItem.getTimestamp() - shortTermItem.getTimestamp());
		// E.g. 20.0 at t=1000 and 30.0 at t=3000 give a slope of 0.005 per ms, so t=2000 yields
		// 25.0; equal timestamps give a non-finite slope.
		this.temperature = slope * (float)(timestamp - shortTermItem.getTimestamp()) + shortTermItem.temperature;
	}

	public DEAHistoryItem(long timestamp, float temperature) {
		this.timestamp = timestamp;
		this.temperature = temperature;
	}

	public boolean isValid() {
		// Values within 0.001 of -100 count as invalid, e.g. -100.0005 is invalid while -99.9 is
		// valid.
		return Math.abs(temperature + 100) > 0.001f;
	}
	
	public float getTemperature() {
		return temperature;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean timeInRange(long startTimestamp, long endTimestamp) {
		return timestamp >= startTimestamp && timestamp <= endTimestamp;
	}

	@Override
	public String toString() {
		return String.format("DEAHistoryItem: date=%s, value=%f", SimpleDateFormat.getDateTimeInstance().format(
				new Date(getTimestamp())), getTemperature());
	}

}
