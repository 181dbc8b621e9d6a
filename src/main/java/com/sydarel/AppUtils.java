package com.sydarel;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class AppUtils {
	
	/**
	 * Converts given timestamp to human readable interval, eg. two hours ago
	 * 
	 * @param timestamp timestamp to convert from 
	 * @param context context of application
	 * @return human readable date interval
	 */
	public static String getTimeAgo(final long timestamp, final Context context) {	
		// The difference is in milliseconds. A future timestamp gives a negative value, which
		// falls into the "now" branch.
		long difference = (System.currentTimeMillis() - timestamp);
		String time;
		
		// The thresholds are: under 7 s is now, under 60 s counts seconds, under 2 min is one
		// minute, under 1 h counts minutes, under 2 h is one hour, under 24 h counts hours, then
		// one day, then days up to a year.
		if (difference < 7000) {
			time = context.getString(R.string.time_interval_now);
		} else if (difference < 60000) {
			// Long division already truncates, so 45,300 ms gives 45.
			int seconds = (int) Math.floor(difference / 1000);
			time = context.getString(R.string.time_interval_x_seconds_ago).replace("{}", String.valueOf(seconds));
		} else if (difference < 120000) {
			time = context.getString(R.string.time_interval_1_minute_ago);
		} else if (difference < 3600000) {
			int minutes = (int) Math.floor(difference / 60000);
			time = context.getString(R.string.time_interval_x_minutes_ago).replace("{}", String.valueOf(minutes));
		} else if (difference < 7200000) {
			time = context.getString(R.string.time_interval_1_hour_ago);
		} else if (difference < 86400000) {
			int hours = (int) Math.floor(difference / 3600000);
			time = context.getString(R.string.time_interval_x_hours_ago).replace("{}", String.valueOf(hours));
		} else if (difference > 86400000 && difference < 172800000) {
			time = context.getString(R.string.time_interval_1_day_ago);
		} else if (difference < 365L * 86400000L) {
			int days = (int) Math.floor(difference / 86400000);
			time = context.getString(R.string.time_interval_x_days_ago).replace("{}", String.valueOf(days));
		} else {
			time = context.getString(R.string.time_interval_1_year_ago);
		}

		return time;
	}	
	
	/**
	 * Converts InputStream to string
	 * @param is input stream to be converted
	 * @return string read at input
	 * @throws IOException in case of problems reading input stream
	 */
    public static String convertStreamToString(InputStream is) throws IOException {
    	Log.e("Utils", "convertStreamToString()");
    	
    	if (is == null) {
    		Log.e("Utils", "Error obtaining data!!!");
    		
    		return "";
    	}     	
        
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            is.close();
        }
        
        return sb.toString();        
    }	
}
