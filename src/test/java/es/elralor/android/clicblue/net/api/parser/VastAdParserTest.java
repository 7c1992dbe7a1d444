/*
 * Feeds hand-built VAST XML through VastAdParser and checks the VastAdPojo it hands to its
 * listener for each Ad. The parse helper collects the items in callback order, and linearAd builds
 * an InLine ad with an impression, a Linear creative (optional skipoffset, two tracking events,
 * two media files) and any extra creative after it. The tests cover field extraction, clock and
 * percent skip offsets, wrapper ads and stopping part way through a document.
 */
package es.elralor.android.clicblue.net.api.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import es.elralor.android.clicblue.database.dbjo.VastAdPojo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastAdParserTest {

	/**
	 * The assertions read the list as soon as parse returns, so they rely on onElementParsed being
	 * called during parse itself, in document order.
	 */
	private static List<VastAdPojo> parse(final VastAdParser parser, String xml) throws Exception {
		final List<VastAdPojo> ads = new ArrayList<VastAdPojo>();
		parser.setListener(new Parser.IParserListener<VastAdPojo>() {
			@Override
			public void onElementParsed(VastAdPojo item) {
				ads.add(item);
			}
		});
		parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		return ads;
	}

	/**
	 * The impression URL is wrapped in spaces inside CDATA and the mp4 URL in newlines, so the
	 * tests can check that text is trimmed. A null skip leaves out the attribute, and extra goes
	 * after the Linear creative inside Creatives.
	 */
	private static String linearAd(String id, String skip, String duration, String extra) {
		return "<Ad id=\"" + id + "\"><InLine><Impression><![CDATA[ http://h/imp/" + id + " ]]></Impression>"
				+ "<Creatives><Creative><Linear" + (skip != null ? " skipoffset=\"" + skip + "\"" : "") + ">"
				+ "<Duration>" + duration + "</Duration><TrackingEvents>"
				+ "<Tracking event=\"start\">http://h/start</Tracking>"
				+ "<Tracking event=\"midpoint\"><![CDATA[http://h/mid]]></Tracking></TrackingEvents>"
				+ "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/webm\">http://h/a.webm</MediaFile>"
				+ "<MediaFile type=\"video/mp4\">\n  http://h/" + id + ".mp4\n</MediaFile></MediaFiles>"
				+ "</Linear></Creative>" + extra + "</Creatives></InLine></Ad>";
	}

	@Test
	public void parsesEachAdOfTheDocumentWithItsLinearCreative() throws Exception {
		List<VastAdPojo> ads = parse(new VastAdParser(), "<?xml version=\"1.0\"?><VAST version=\"3.0\">"
				+ linearAd("a1", "00:00:05", "00:00:30", "") + linearAd("a2", null, "00:01:10.500", "") + "</VAST>");

		assertEquals(2, ads.size());
		VastAdPojo ad = ads.get(0);
		assertEquals("a1", ad.getId());
		// The spaces around the CDATA text are expected to be gone.
		assertEquals("http://h/imp/a1", ad.getImpressionUrl());
		// 00:00:30 is read as 30 seconds.
		assertEquals(30, ad.getDurationSecs());
		assertEquals(Integer.valueOf(5), ad.getSkipOffsetSecs());
		assertEquals(2, ad.getTrackingEventList().size());
		assertEquals("start", ad.getTrackingEventList().get(0).getTrackingPosition());
		assertEquals("http://h/mid", ad.getTrackingEventList().get(1).getTrackingUrl());
		assertEquals(2, ad.getMediaFileList().size());
		assertEquals("video/mp4", ad.getMediaFileList().get(1).getType());
		// The newlines around the mp4 URL are expected to be trimmed.
		assertEquals("http://h/a1.mp4", ad.getMediaFileList().get(1).getUrl());

		// 00:01:10.500 gives 60 + 10 = 70; the half second is dropped.
		assertEquals(70, ads.get(1).getDurationSecs());
		// A Linear with no skipoffset attribute gives null, not 0.
		assertNull(ads.get(1).getSkipOffsetSecs());
	}

	@Test
	public void takesOnlyTheLinearTrackingAndResolvesPercentSkipOffsets() throws Exception {
		String companion = "<Creative><CompanionAds><Companion><TrackingEvents>"
				+ "<Tracking event=\"creativeView\">http://h/cv</Tracking></TrackingEvents></Companion></CompanionAds></Creative>";
		String wrapper = "<Ad id=\"w\"><Wrapper><Impression>http://h/wimp</Impression>"
				+ "<VASTAdTagURI>http://h/vast</VASTAdTagURI></Wrapper></Ad>";
		List<VastAdPojo> ads = parse(new VastAdParser(), "<VAST version=\"3.0\">"
				+ linearAd("a1", "25%", "00:00:40", companion) + wrapper + "</VAST>");

		// A percent offset is taken of the duration: 25% of 00:00:40 is 40 × 0.25 = 10 seconds.
		assertEquals(Integer.valueOf(10), ads.get(0).getSkipOffsetSecs());
		// The companion's creativeView tracking is not added to the two Linear events.
		assertEquals(2, ads.get(0).getTrackingEventList().size());
		assertEquals("w", ads.get(1).getId());
		// A Wrapper ad still yields an item with its id, but with an empty media file list.
		assertTrue(ads.get(1).getMediaFileList().isEmpty());
	}

	@Test
	public void stopsAfterTheCurrentAdWhenAskedAndStartsAgainOnTheNextParse() throws Exception {
		final VastAdParser parser = new VastAdParser();
		final List<VastAdPojo> ads = new ArrayList<VastAdPojo>();
		parser.setListener(new Parser.IParserListener<VastAdPojo>() {
			@Override
			public void onElementParsed(VastAdPojo item) {
				ads.add(item);
				// Stopping from inside the callback ends this parse after a1, so a2 is never
				// delivered.
				parser.stopParsing();
			}
		});
		String xml = "<VAST>" + linearAd("a1", null, "00:00:10", "") + linearAd("a2", null, "00:00:10", "") + "</VAST>";
		parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals(1, ads.size());

		// A new parse on the same parser starts over, delivers a1 and stops again, so the count
		// goes from 1 to 2.
		parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals(2, ads.size());
	}
}
