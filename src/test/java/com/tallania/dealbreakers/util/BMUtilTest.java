/*
 * Checks BMUtil's refresh-age test, its timestamp formatting and its rewriting of YouTube embeds.
 * Each test builds inputs relative to the current time or as literal HTML, then asserts on the
 * returned string. The HTML inputs use backslash-escaped quotes, as they appear inside a JSON
 * string, and the expected output keeps that escaping.
 */
package com.tallania.dealbreakers.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BMUtilTest {

	/**
	 * Wraps the text in a StringBuffer because unescapeUtf takes a buffer, and returns its string
	 * result.
	 */
	private static String rewrite(String text) {
		return BMUtil.unescapeUtf(new StringBuffer(text));
	}

	@Test
	public void checkRefreshNeedsMoreThanThirtyMinutes() {
		DateTime now = new DateTime();
		// The boundary is strict: 31 minutes old refreshes, exactly 30 does not, and a timestamp
		// in the future never does.
		assertTrue(BMUtil.checkRefresh(now.minusMinutes(31).toString()));
		assertFalse(BMUtil.checkRefresh(now.minusMinutes(30).toString()));
		assertFalse(BMUtil.checkRefresh(now.plusMinutes(40).toString()));
	}

	@Test
	public void getDateStringShowsTheTimeAloneOnlyForToday() {
		DateTime now = new DateTime();
		// getDateString takes whole seconds since the epoch as a decimal string, so milliseconds
		// are divided by 1000 and truncated.
		String seconds = String.valueOf(now.getMillis() / 1000);
		assertEquals(now.toString("hh:mm aa"), BMUtil.getDateString(seconds));

		DateTime lastYear = now.minusYears(1);
		String lastYearSeconds = String.valueOf(lastYear.getMillis() / 1000);
		// For an older date the trailing space in the pattern plus " at " gives two spaces before
		// "at".
		assertEquals(lastYear.toString("MMMM d, YYYY ") + " at " + lastYear.toString("hh:mm aa"),
				BMUtil.getDateString(lastYearSeconds));
	}

	@Test
	public void youTubeIframesGetAutoplayAndTheirThumbnail() {
		// The id after /embed/ is reused for the thumbnail URL, and the link gains ?autoplay=1
		// because it has no query yet.
		String plain = rewrite("a<iframe src=\\\"http://www.youtube.com/embed/abc\\\"></iframe>b");
		assertEquals("a<div id=\\\"vidcontainer\\\"><a href=\\\"http://www.youtube.com/embed/abc?autoplay=1\\\">"
				+ "<div id=\\\"bgImage\\\"><img width=\\\"100%\\\" src=\\\"http://img.youtube.com/vi/abc/0.jpg\\\"></div>"
				+ "<div><img id=\\\"playbutton\\\" src=\\\"file:///android_asset/play_button.png\\\"></div></a></div>b", plain);

		// When the src already has a query, autoplay is appended with & instead.
		String query = rewrite("<iframe src=\\\"http://www.youtube.com/embed/xyz?rel=0\\\"></iframe>");
		assertTrue(query.contains("href=\\\"http://www.youtube.com/embed/xyz?rel=0&autoplay=1\\\""));
		assertTrue(query.contains("http://img.youtube.com/vi/xyz/0.jpg"));
	}

	@Test
	public void youTubeObjectEmbedsAreRewritten() {
		// The /v/ embed form inside an object is also rewritten, and the whole object element is
		// replaced.
		String result = rewrite("<object><param><embed src=\\\"http://www.youtube.com/v/qrs?fs=1\\\"></embed></object>");
		assertTrue(result.startsWith("<div id=\\\"vidcontainer\\\"><a href=\\\"http://www.youtube.com/v/qrs?fs=1&autoplay=1\\\">"));
		assertTrue(result.contains("http://img.youtube.com/vi/qrs/0.jpg"));
		assertFalse(result.contains("<object"));
	}

	@Test
	public void otherTagsAndYouTubeSrcsWithoutAnIdStay() {
		String other = "<iframe src=\\\"http://vimeo.com/1\\\"></iframe>";
		String watch = "<iframe src=\\\"http://www.youtube.com/watch?v=abc\\\"></iframe>";
		String object = "<object><embed src=\\\"http://www.youtube.com/user/me\\\"></embed></object>";
		String after = "<iframe src=\\\"http://www.youtube.com/embed/last\\\"></iframe>";

		// Non-matching tags come first, so the check also proves that scanning continues past them
		// to the last iframe.
		String result = rewrite(other + watch + object + after);

		assertTrue(result.startsWith(other + watch + object + "<div id=\\\"vidcontainer\\\">"));
		assertTrue(result.contains("http://img.youtube.com/vi/last/0.jpg"));
	}
}
