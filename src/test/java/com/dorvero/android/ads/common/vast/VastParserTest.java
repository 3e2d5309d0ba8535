/*
 * Feeds VAST XML strings to VastParser and checks the fields of the returned model: version, ads
 * with their InLine or Wrapper, impressions, errors, and the linear, media file, tracking, click
 * and companion data of each creative. Each test builds a new parser. Every value is compared as a
 * string, including numbers such as width, bitrate and sequence. The last test covers input that
 * is not VAST, and XML that is not well formed.
 */
package com.dorvero.android.ads.common.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.dorvero.android.ads.common.vast.model.Companion;
import com.dorvero.android.ads.common.vast.model.Creative;
import com.dorvero.android.ads.common.vast.model.Linear;
import com.dorvero.android.ads.common.vast.model.MediaFile;
import com.dorvero.android.ads.common.vast.model.Vast;
import com.dorvero.android.ads.common.vast.model.Wrapper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

	/**
	 * One InLine ad carrying two impressions, one of them in CDATA, and one linear creative. The
	 * creative has two tracking events, two click trackings and one media file with every
	 * attribute set.
	 */
	private static final String INLINE = """
			<VAST version="2.0"><Ad id="a1"><InLine>
			 <AdSystem>Acme</AdSystem>
			 <Error>http://e/inline</Error>
			 <Impression>http://i/1</Impression>
			 <Impression><![CDATA[http://i/2]]></Impression>
			 <Creatives><Creative id="cr1" sequence="2"><Linear>
			  <Duration>00:00:30</Duration>
			  <TrackingEvents>
			   <Tracking event="start">http://t/start</Tracking>
			   <Tracking event="complete">http://t/complete</Tracking>
			  </TrackingEvents>
			  <VideoClicks>
			   <ClickThrough>http://c/go</ClickThrough>
			   <ClickTracking>http://c/1</ClickTracking>
			   <ClickTracking>http://c/2</ClickTracking>
			  </VideoClicks>
			  <MediaFiles>
			   <MediaFile delivery="progressive" type="video/mp4" width="640" height="360" bitrate="500"
			     scalable="true" maintainAspectRatio="false">http://m/v.mp4</MediaFile>
			  </MediaFiles>
			 </Linear></Creative></Creatives>
			</InLine></Ad></VAST>
			""";

	@Test
	public void parsesInlineAdWithItsLinearMediaFilesTrackingAndClicks() throws Exception {
		Vast vast = new VastParser().parse(INLINE);
		assertEquals("2.0", vast.version);
		assertEquals(1, vast.ads.size());
		assertEquals("a1", vast.ads.get(0).id);
		assertEquals("Acme", vast.ads.get(0).inline.adSystem);
		assertEquals("http://e/inline", vast.ads.get(0).inline.error);
		// The CDATA impression comes back as the bare URL, the same as a plain text node, and
		// document order is kept.
		assertEquals(Arrays.asList("http://i/1", "http://i/2"), vast.ads.get(0).inline.impressions);
		// An ad holding an InLine leaves wrapper null; the wrapper test checks the reverse.
		assertNull(vast.ads.get(0).wrapper);
		assertEquals("cr1", vast.ads.get(0).inline.creatives.get(0).id);
		// Attributes are kept as strings, so sequence is "2" and not a number.
		assertEquals("2", vast.ads.get(0).inline.creatives.get(0).sequence);
		Linear linear = vast.ads.get(0).inline.creatives.get(0).linear;
		assertEquals("00:00:30", linear.duration);
		MediaFile file = linear.mediaFiles.get(0);
		// All eight media file values are compared at once as a list, in the order url, width,
		// height, type, delivery, bitrate, scalable, maintainAspectRatio.
		assertEquals(Arrays.asList("http://m/v.mp4", "640", "360", "video/mp4", "progressive", "500", "true", "false"),
				Arrays.asList(file.url, file.width, file.height, file.type, file.delivery, file.bitrate,
						file.scalable, file.maintainAspectRatio));
		assertEquals(2, linear.trackingEvents.size());
		assertEquals("start", linear.trackingEvents.get(0).event);
		assertEquals("http://t/start", linear.trackingEvents.get(0).url);
		assertEquals("complete", linear.trackingEvents.get(1).event);
		assertEquals("http://c/go", linear.videoClicks.clickThrough);
		assertEquals(2, linear.videoClicks.clickTrackings.size());
		assertEquals("http://c/2", linear.videoClicks.clickTrackings.get(1).url);
	}

	@Test
	public void readsWrapperWithAdTagUriAndRootError() throws Exception {
		// There are two Error elements: one inside the Wrapper and one at the VAST root after the
		// Ad. The wrapper's error goes to wrapper.error and the root's to vast.error.
		Vast vast = new VastParser().parse("""
				<VAST version="3.0"><Ad id="w1"><Wrapper>
				 <AdSystem>W</AdSystem>
				 <VASTAdTagURI><![CDATA[http://next/vast.xml]]></VASTAdTagURI>
				 <Error>http://e/w</Error>
				 <Impression>http://i/w</Impression>
				</Wrapper></Ad><Error>http://e/root</Error></VAST>""");
		Wrapper wrapper = vast.ads.get(0).wrapper;
		assertNull(vast.ads.get(0).inline);
		// The CDATA around the tag URI is removed, leaving the plain URL.
		assertEquals("http://next/vast.xml", wrapper.vastAdTagUri);
		assertEquals("http://e/w", wrapper.error);
		assertEquals(Arrays.asList("http://i/w"), wrapper.impressions);
		assertEquals("http://e/root", vast.error);
	}

	@Test
	public void readsCompanionsWithResourcesClicksAndTracking() throws Exception {
		// The Ad and Creative have no id here. Two companions are given: one with a static image,
		// clicks and tracking, and one with only an HTML resource in CDATA.
		Vast vast = new VastParser().parse("""
				<VAST version="3.0"><Ad><InLine><Creatives><Creative><CompanionAds>
				 <Companion id="c1" width="300" height="250">
				  <StaticResource creativeType="image/png">http://img/c.png</StaticResource>
				  <CompanionClickThrough>http://go/c1</CompanionClickThrough>
				  <CompanionClickTracking>http://ct/1</CompanionClickTracking>
				  <CompanionClickTracking>http://ct/2</CompanionClickTracking>
				  <TrackingEvents><Tracking event="creativeView">http://tr/cv</Tracking></TrackingEvents>
				 </Companion>
				 <Companion id="c2" width="320" height="50">
				  <HTMLResource><![CDATA[<b>hi</b>]]></HTMLResource>
				 </Companion>
				</CompanionAds></Creative></Creatives></InLine></Ad></VAST>""");
		Companion first = vast.ads.get(0).inline.creatives.get(0).companionAds.get(0);
		Companion second = vast.ads.get(0).inline.creatives.get(0).companionAds.get(1);
		// id, width and height come from the Companion's attributes and are held as strings.
		assertEquals(Arrays.asList("c1", "300", "250"), Arrays.asList(first.id, first.width, first.height));
		assertEquals("http://img/c.png", first.staticResource);
		assertEquals("http://go/c1", first.clickThrough);
		// Two CompanionClickTracking elements give two entries in document order; the second url
		// is checked.
		assertEquals("http://ct/2", first.clickTrackings.get(1).url);
		assertEquals(2, first.clickTrackings.size());
		assertEquals("creativeView", first.trackingEvents.get(0).event);
		assertEquals("http://tr/cv", first.trackingEvents.get(0).url);
		assertEquals("c2", second.id);
		assertEquals("<b>hi</b>", second.htmlResource);
		// A resource type that the companion does not contain stays null.
		assertNull(second.staticResource);
	}

	@Test
	public void readsCompanionsInAnyChildOrderWithOrWithoutWhitespace() throws Exception {
		// Built as one string with no whitespace between elements, and each companion lists its
		// children in a different order. The self-closing Creative after CompanionAds must still
		// be read as the second creative, so the parser must not lose its place after the
		// companions.
		Vast vast = new VastParser().parse("<VAST version=\"2.0\"><Ad><InLine><Creatives><Creative><CompanionAds>"
				+ "<Companion id=\"a\"><IFrameResource>http://f/a.html</IFrameResource>"
				+ "<CompanionClickThrough>http://go/a</CompanionClickThrough></Companion>"
				+ "<Companion id=\"b\"><StaticResource>http://img/b.png</StaticResource><TrackingEvents>"
				+ "<Tracking event=\"creativeView\">http://tr/b</Tracking></TrackingEvents>"
				+ "<CompanionClickThrough>http://go/b</CompanionClickThrough></Companion>"
				+ "<Companion id=\"c\"><StaticResource>http://img/c.png</StaticResource></Companion>"
				+ "</CompanionAds></Creative><Creative id=\"next\"/></Creatives></InLine></Ad></VAST>");
		List<Creative> creatives = vast.ads.get(0).inline.creatives;
		List<Companion> companions = creatives.get(0).companionAds;
		// Three companions, each read fully whatever the order of its children.
		assertEquals(3, companions.size());
		assertEquals("http://f/a.html", companions.get(0).iFrameResource);
		assertEquals("http://go/a", companions.get(0).clickThrough);
		assertEquals("http://tr/b", companions.get(1).trackingEvents.get(0).url);
		assertEquals("http://go/b", companions.get(1).clickThrough);
		assertEquals("http://img/c.png", companions.get(2).staticResource);
		assertEquals("next", creatives.get(1).id);
	}

	@Test
	public void malformedXmlThrowsAndNonVastRootGivesEmptyVast() throws Exception {
		// InLine is never closed, so the XML is not well formed and parse throws; any Exception
		// subtype passes.
		assertThrows(Exception.class, () -> new VastParser().parse("<VAST version=\"2.0\"><Ad><InLine></Ad></VAST>"));
		// A well-formed document with a non-VAST root yields a Vast whose ads list and version
		// stay null, not empty.
		Vast vast = new VastParser().parse("<html><body/></html>");
		assertNull(vast.ads);
		assertNull(vast.version);
	}
}
