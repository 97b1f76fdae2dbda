/*
 * Helpers for showing feed items: checkRefresh tests whether more than thirty minutes have passed
 * since a stored timestamp, getDateString formats an epoch-seconds string as a posted time, and
 * unescapeUtf rewrites YouTube embeds in JSON-escaped HTML into a thumbnail link, editing the
 * given buffer in place.
 */
package com.tallania.dealbreakers.util;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class BMUtil {

	private static final Pattern utfUnescaper = Pattern.compile("\\\\u([0-9A-Fa-f]{4})");
	/**
	 * Quotes are matched as backslash-quote, as the HTML still carries its JSON escaping; group 1
	 * is the src URL.
	 */
	private static final Pattern iframeGrabber = Pattern.compile("<iframe.*?src=\\\\\"(.+?)\\\\\".*?>.*?</iframe>");
	private static final Pattern objectGrabber = Pattern.compile("<object.*?<embed.*?src=\\\\\\\"(.*?)\\\\\\\".*?</object>");
	/**
	 * The id runs to the first ? or the end: "youtube.com/embed/abc?rel=0" gives "abc".
	 */
	private static final Pattern ytIdGrabber = Pattern.compile("youtube.com/embed/(.+?)($|\\?)");
	private static final Pattern ytObjIdGrabber= Pattern.compile("youtube.com/v/(.+?)($|\\?)");
	
	/**
	 * True only when more than 30 whole minutes separate last from now; exactly 30 gives false.
	 */
	public static boolean checkRefresh(String last){
		DateTime dt = new DateTime();
		DateTime dl = new DateTime(last);
		int minutes = Minutes.minutesBetween(dl, dt).getMinutes();
		Log.d("TEST", "" + minutes);
		if(minutes > 30)
			return true;
		
		
		return false;
	}
	public static String getDateString(String date){
		// Three zeros turn epoch seconds into milliseconds, e.g. "1400000000" becomes
		// 1400000000000.
		date +="000";
		String postedTime;
		DateTime dt = new DateTime(Long.parseLong(date));
		
		DateTime dtNow = new DateTime();
		// Only a time on today's date, in the default time zone, is shown as the time alone.
		if(dt.toLocalDate().equals(dtNow.toLocalDate()))
			postedTime = dt.toString("hh:mm aa");
		else
			postedTime = dt.toString("MMMM d, YYYY ")+ " at " + dt.toString("hh:mm aa");
		
		return postedTime;
	}

	/**
	 * Replaces embedded YouTube iframes and object tags with a clickable
	 * thumbnail and play button.
	 */
	public static String unescapeUtf(StringBuffer sb) {
		utfUnescaper.matcher(sb);
		Matcher videoTagger = iframeGrabber.matcher(sb);
		int lastLoc = 0;
		while(videoTagger.find(lastLoc)){
			Matcher youtube = ytIdGrabber.matcher(videoTagger.group(1));
			// A youtube.com src with no embed/ path stays as it is, as any other iframe does.
			if(videoTagger.group(1).contains("youtube.com") && youtube.find()){
				// For that example src the link gains "&autoplay=1" and the thumbnail comes from
				// img.youtube.com/vi/abc/0.jpg.
				String vidUrl = (videoTagger.group(1).contains("?")) 
						? (videoTagger.group(1) + "&autoplay=1") 
						: (videoTagger.group(1) + "?autoplay=1");
				String newCode = String.format("<div id=\\\"vidcontainer\\\"><a href=\\\"%s\\\"><div id=\\\"bgImage\\\"><img width=\\\"100%%\\\" src=\\\"http://img.youtube.com/vi/%s/0.jpg\\\"></div><div><img id=\\\"playbutton\\\" src=\\\"file:///android_asset/play_button.png\\\"></div></a></div>",vidUrl, youtube.group(1));
				sb.replace(videoTagger.start(), videoTagger.end(), newCode);
				// Searching resumes where the new markup begins, which holds no iframe; the reset
				// below is needed because the buffer's length changed.
				lastLoc = videoTagger.start();
			}else
				lastLoc = videoTagger.end();
			videoTagger.reset(sb);
		}
		// A second pass does the same for object tags, taking the id after youtube.com/v/.
		videoTagger = objectGrabber.matcher(sb);
		lastLoc = 0;
		while(videoTagger.find(lastLoc)){
			
			Matcher youtube = ytObjIdGrabber.matcher(videoTagger.group(1));
			if(videoTagger.group(1).contains("youtube.com") && youtube.find()){
				
				String vidUrl = (videoTagger.group(1).contains("?")) 
						? (videoTagger.group(1) + "&autoplay=1") 
						: (videoTagger.group(1) + "?autoplay=1");
				String newCode = String.format("<div id=\\\"vidcontainer\\\"><a href=\\\"%s\\\"><div id=\\\"bgImage\\\"><img width=\\\"100%%\\\" src=\\\"http://img.youtube.com/vi/%s/0.jpg\\\"></div><div><img id=\\\"playbutton\\\" src=\\\"file:///android_asset/play_button.png\\\"></div></a></div>",vidUrl, youtube.group(1));
				sb.replace(videoTagger.start(), videoTagger.end(), newCode);
				lastLoc = videoTagger.start() + 1;
			}else
				lastLoc = videoTagger.end();
			videoTagger.reset(sb);
		}
		
		return sb.toString();
	}
}
