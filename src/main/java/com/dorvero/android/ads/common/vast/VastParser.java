/*
 * Builds a Vast model from a VAST XML string with an XmlPullParser, walking the document from the
 * top down. parse creates the parser, readVast checks the root tag, and readAds hands each ad
 * element to readAd, which dispatches to readInline or readWrapper; these pass creatives to
 * readCreatives, readCreative, readLinear and readCompanionAds, down to media files, tracking
 * events and clicks. Each reader loops until its own element's end tag, comparing names without
 * regard to case, and readText leaves the parser on the end tag of the element it read so the
 * enclosing loop's next() moves past it. The Vast under construction lives in a field that every
 * parse call replaces.
 */
package com.dorvero.android.ads.common.vast;

import com.dorvero.android.ads.common.vast.model.ClickTracking;
import com.dorvero.android.ads.common.vast.model.Companion;
import com.dorvero.android.ads.common.vast.model.Creative;
import com.dorvero.android.ads.common.vast.model.Inline;
import com.dorvero.android.ads.common.vast.model.Linear;
import com.dorvero.android.ads.common.vast.model.MediaFile;
import com.dorvero.android.ads.common.vast.model.Tracking;
import com.dorvero.android.ads.common.vast.model.Ad;
import com.dorvero.android.ads.common.vast.model.Vast;
import com.dorvero.android.ads.common.vast.model.VideoClicks;
import com.dorvero.android.ads.common.vast.model.Wrapper;
import com.dorvero.android.ads.util.VastXMLKeys;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VastParser {

	/**
	 * Passed as the namespace argument of attribute lookups.
	 */
	private static final String NAMESPACE = null;
	/**
	 * Result under construction; readVast creates it before readAds fills its ads list and error.
	 */
	private Vast vast;

	/**
	 * With a null parser, as createParser returns when setup fails, an empty Vast comes back. If
	 * the first tag is not the VastXMLKeys.VAST_TAG root, version and ads stay unset and nothing
	 * else is read.
	 */
	private Vast readVast(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		vast = new Vast();
		if (parser != null) {
			parser.nextTag();
			if (VastXMLKeys.VAST_TAG.equalsIgnoreCase(parser.getName())) {

				vast.version = parser.getAttributeValue(null,
						VastXMLKeys.VERSION_ATTRIB);

				readAds(parser);
			}
		}
		return vast;
	}

	/**
	 * Called on a TrackingEvents start tag inside a Companion; each Tracking child adds its event
	 * attribute and text as a Tracking to the companion, whose list must already exist. Returns on
	 * the TrackingEvents end tag.
	 */
	private void readTrackingEvents(XmlPullParser parser, Companion companion)
			throws XmlPullParserException, IOException {

		while (parser.next() != XmlPullParser.END_TAG
				|| !("TrackingEvents").equalsIgnoreCase(parser.getName())) {

			if (parser.getEventType() == XmlPullParser.START_TAG
					&& ("Tracking").equalsIgnoreCase(parser.getName())) {

				Tracking tracking = new Tracking();

				tracking.event = parser.getAttributeValue(NAMESPACE, "event");
				tracking.url = readText(parser);
				companion.trackingEvents.add(tracking);

			}

		}
	}

	/**
	 * Hands each MediaFile start tag to readMediaFile, which stops on that MediaFile's end tag,
	 * and returns on the MediaFiles end tag.
	 */
	private void readMediaFiles(XmlPullParser parser, Linear linear)
			throws XmlPullParserException, IOException {

		while (parser.next() != XmlPullParser.END_TAG
				|| !("MediaFiles").equalsIgnoreCase(parser.getName())) {

			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG
						&& ("MediaFile").equalsIgnoreCase(parser.getName())) {
					readMediaFile(parser, linear.mediaFiles);
				}

			}

		}

	}

	/**
	 * Reads the children of one ad element until its end tag. A child id element overwrites the id
	 * taken from the attribute, and the inline or wrapper child is parsed into its own object;
	 * other elements are stepped over event by event.
	 */
	private void readAd(XmlPullParser parser, Ad ad) throws IOException,
			XmlPullParserException {

		while (parser.next() != XmlPullParser.END_TAG
				|| !VastXMLKeys.AD_TAG.equalsIgnoreCase(parser.getName())) {

			String elementName = parser.getName();
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (VastXMLKeys.ERROR.equalsIgnoreCase(elementName)) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						ad.error = readText(parser);
					}
					// readText has left the parser on the error end tag, so the loop's next()
					// resumes after it.
					continue;

				} else if (parser.getEventType() == XmlPullParser.START_TAG
						&& ("id").equalsIgnoreCase(elementName)) {
					ad.id = readText(parser);

				} else if (VastXMLKeys.INLINE.equalsIgnoreCase(elementName)) {
					ad.inline = readInline(parser);

				} else if (VastXMLKeys.WRAPPER
						.equalsIgnoreCase(elementName)) {
					ad.wrapper = readWrapper(parser);
				}
			}
		}
	}

	/**
	 * Unlike the other readers this one checks the current event before advancing, so it is
	 * entered on the creative list start tag and stops on its end tag without stepping past it;
	 * each creative element start tag met on the way becomes one list entry.
	 */
	private void readCreatives(XmlPullParser parser, List<Creative> creatives)
			throws XmlPullParserException, IOException {

		while (!(VastXMLKeys.CREATIVE_ELE_LIST).equalsIgnoreCase(parser
				.getName()) || parser.getEventType() != XmlPullParser.END_TAG) {

			if ((VastXMLKeys.CREATIVE_ELEMENT).equalsIgnoreCase(parser
					.getName())
					&& parser.getEventType() == XmlPullParser.START_TAG) {

				creatives.add(readCreative(parser));
			}

			parser.next();
		}
	}

	/**
	 * Returns a namespace-aware parser reading from the string, or null, after printing the stack
	 * trace, when the factory or parser cannot be created.
	 */
	private XmlPullParser createParser(String value) {
		XmlPullParser parser = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
			parser.setInput(new StringReader(value));

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return parser;
	}

	private void readAds(XmlPullParser parser) throws IOException,
			XmlPullParserException {

		// A fresh list per document, so a root with no ad children yields an empty list.
		vast.ads = new ArrayList<Ad>();

		while (parser.next() != XmlPullParser.END_TAG
				|| !VastXMLKeys.VAST_TAG.equalsIgnoreCase(parser.getName())) {

			if (parser.getEventType() == XmlPullParser.START_TAG) {

				String elementName = parser.getName();

				if (VastXMLKeys.ERROR.equalsIgnoreCase(elementName)) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						vast.error = readText(parser);
					}
					continue;

				} else if (VastXMLKeys.AD_TAG.equalsIgnoreCase(elementName)
						&& parser.getEventType() == XmlPullParser.START_TAG) {
					Ad ad = new Ad();
					// The id attribute is read while the parser is still on the ad start tag;
					// readAd may replace it.
					ad.id = parser.getAttributeValue(null, "id");
					readAd(parser, ad);
					vast.ads.add(ad);
				}
			}
		}
	}

	/**
	 * Same walk as readTrackingEvents, but each Tracking goes into the Linear's list.
	 */
	private void readLinearTrackingEvents(XmlPullParser parser, Linear linear)
			throws XmlPullParserException, IOException {

		while (parser.next() != XmlPullParser.END_TAG
				|| !("TrackingEvents").equalsIgnoreCase(parser.getName())) {

			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getEventType() == XmlPullParser.START_TAG
						&& ("Tracking").equalsIgnoreCase(parser.getName())) {

					Tracking tracking = new Tracking();

					tracking.event = parser.getAttributeValue(NAMESPACE,
							"event");
					tracking.url = readText(parser);
					linear.trackingEvents.add(tracking);

				}
			}
		}
	}

	private void readCompanionAds(XmlPullParser parser,
			List<Companion> companions) throws IOException,
			XmlPullParserException {

		parser.getAttributeValue(NAMESPACE, "required");

		while (parser.next() != XmlPullParser.END_TAG
				|| !("CompanionAds").equalsIgnoreCase(parser.getName())) {

			if (parser.getEventType() == XmlPullParser.START_TAG) {

				if (parser.getEventType() == XmlPullParser.START_TAG
						&& ("Companion").equalsIgnoreCase(parser.getName())) {

					// Both lists are created before any child is read, since readTrackingEvents
					// and the click-tracking loop below add to them directly.
					Companion companion = new Companion();
					companion.clickTrackings = new ArrayList<ClickTracking>();
					companions.add(companion);

					companion.trackingEvents = new ArrayList<Tracking>();

					if (parser.getEventType() == XmlPullParser.START_TAG) {

						if (("Companion").equalsIgnoreCase(parser.getName())) {

							// Attributes are strings, null when absent, read while the parser is
							// still on the Companion start tag.
							companion.height = parser.getAttributeValue(
									NAMESPACE, "height");
							companion.width = parser.getAttributeValue(
									NAMESPACE, "width");
							companion.id = parser.getAttributeValue(NAMESPACE,
									"id");

						}
					}

					// Moves to the first child of Companion, usually a resource element; nextTag
					// throws if text comes before the next tag.
					parser.nextTag();

					// If the first child is none of the three resource types nothing is read here,
					// and the loop below judges that tag; an empty Companion lands on its own end
					// tag and the loop exits at once.
					String childName = parser.getName();

					if ("HTMLResource".equalsIgnoreCase(childName)) {
						if (parser.getEventType() == XmlPullParser.START_TAG
								&& ("HTMLResource").equalsIgnoreCase(parser
										.getName())) {
							companion.htmlResource = readText(parser);
						}
					} else if ("StaticResource".equalsIgnoreCase(childName)) {
						if (parser.getEventType() == XmlPullParser.START_TAG
								&& ("StaticResource").equalsIgnoreCase(parser
										.getName())) {
							companion.staticResource = readText(parser);
						}
						// After StaticResource, an immediately following CompanionClickThrough
						// start tag is read as the click-through. Without whitespace between the
						// tags, next lands on the following tag, which the loop below reads.
						int next = parser.next();

						if (next == XmlPullParser.START_TAG
								&& parser
										.getName()
										.equalsIgnoreCase(
												"CompanionClickThrough")) {
							companion.clickThrough = readText(parser);
						}

					} else if ("IFrameResource".equalsIgnoreCase(childName)) {
						companion.iFrameResource = readText(parser);
					}

					// read click trackings, click-throughs and tracking events until another
					// element shows up
					while (true) {
						// Whitespace and the end tag of an element already read are passed over;
						// a start tag not read yet, or the Companion end tag, is taken as it is.
						if (parser.getEventType() != XmlPullParser.START_TAG
								&& !"Companion".equalsIgnoreCase(parser.getName())) {
							parser.nextTag();
						}
						// nextTag throws on non-whitespace text; the loop takes any number of
						// CompanionClickTracking, CompanionClickThrough and TrackingEvents
						// elements in any order and stops at the first other tag.
						if (parser.getEventType() == XmlPullParser.START_TAG
								&& parser.getName().equalsIgnoreCase(
										"CompanionClickTracking")) {

							companion.clickTrackings
									.add(new ClickTracking(readText(parser)));
							continue;
						}
						if (("TrackingEvents").equalsIgnoreCase(parser.getName())) {
							readTrackingEvents(parser, companion);
							continue;
						}
						if (!parser.getName().equalsIgnoreCase(
								"CompanionClickThrough")) {
							// Stops on the Companion end tag or on any other tag; the outer loop's
							// next() continues from there, and children of an unexpected element
							// are only checked for further Companion start tags.
							break;
						}
						companion.clickThrough = readText(parser);
					}

				}
			}
		}
	}

	/**
	 * Collects AdSystem, the error text and every impression until the VastXMLKeys.INLINE end tag;
	 * the creative list element is passed to readCreatives, which fills inline.creatives.
	 */
	private Inline readInline(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		Inline inline = new Inline();

		inline.creatives = new ArrayList<Creative>();
		inline.impressions = new ArrayList<String>();

		while (parser.next() != XmlPullParser.END_TAG
				|| !VastXMLKeys.INLINE.equalsIgnoreCase(parser.getName())) {

			// The name is taken before the event check; text events have a null name, so they
			// match none of the comparisons.
			String stringElement = parser.getName();

			if (parser.getEventType() == XmlPullParser.START_TAG) {

				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (("AdSystem").equalsIgnoreCase(stringElement)) {
						inline.adSystem = readText(parser);
					} else if (VastXMLKeys.ERROR
							.equalsIgnoreCase(stringElement)) {
						inline.error = readText(parser);
					} else if (VastXMLKeys.Impression_STRING_ELE
							.equalsIgnoreCase(stringElement)) {
						// Each impression element adds one entry, so several impression URLs are
						// kept in document order.
						inline.impressions.add(readText(parser));
					}
				}

				if ((VastXMLKeys.CREATIVE_ELE_LIST)
						.equalsIgnoreCase(stringElement)) {

					readCreatives(parser, inline.creatives);
				}

			}
		}
		return inline;
	}

	/**
	 * The VideoClicks object is attached before its children are read; a later ClickThrough
	 * replaces an earlier one, while each ClickTracking is appended.
	 */
	private void readVideoClicks(XmlPullParser parser, Linear linear)
			throws XmlPullParserException, IOException {
		VideoClicks videoClicks = new VideoClicks();

		videoClicks.clickTrackings = new ArrayList<ClickTracking>();
		linear.videoClicks = videoClicks;

		while (parser.next() != XmlPullParser.END_TAG
				|| !("VideoClicks").equalsIgnoreCase(parser.getName())) {

			if (parser.getEventType() == XmlPullParser.START_TAG
					&& parser.getName().equalsIgnoreCase("ClickThrough")) {

				videoClicks.clickThrough = readText(parser);

			} else if (parser.getEventType() == XmlPullParser.START_TAG
					&& parser.getName().equalsIgnoreCase("ClickTracking")) {

				videoClicks.clickTrackings.add(new ClickTracking(
						readText(parser)));

			}
		}
	}

	/**
	 * Entered on a MediaFile start tag: the attributes are copied as strings, null when absent;
	 * readText then takes the URL and leaves the parser on the MediaFile end tag, so the third
	 * check ends the loop in the same pass. Example: a MediaFile with type video/mp4 and text u
	 * gives type video/mp4 and url u after one pass.
	 */
	private void readMediaFile(XmlPullParser parser, List<MediaFile> mediaFiles)
			throws XmlPullParserException, IOException {

		MediaFile mediaFile = new MediaFile();

		// Added before it is filled, so the caller's list holds the object even if reading throws
		// part way.
		mediaFiles.add(mediaFile);

		while (true) {

			String stringElement = parser.getName();

			if (parser.getEventType() == XmlPullParser.START_TAG
					&& ("MediaFile").equalsIgnoreCase(stringElement)) {

				mediaFile.width = parser.getAttributeValue(NAMESPACE, "width");

				mediaFile.height = parser
						.getAttributeValue(NAMESPACE, "height");

				mediaFile.type = parser.getAttributeValue(NAMESPACE, "type");

				mediaFile.delivery = parser.getAttributeValue(NAMESPACE,
						"delivery");

				mediaFile.bitrate = parser
						.getAttributeValue(NAMESPACE, "bitrate");

				mediaFile.scalable = parser.getAttributeValue(NAMESPACE,
						"scalable");
				mediaFile.maintainAspectRatio = parser.getAttributeValue(
						NAMESPACE, "maintainAspectRatio");

			}

			if (parser.getEventType() == XmlPullParser.START_TAG
					&& ("MediaFile").equalsIgnoreCase(parser.getName())) {
				mediaFile.url = readText(parser);
			}

			if (parser.getEventType() == XmlPullParser.END_TAG
					&& ("MediaFile").equalsIgnoreCase(parser.getName())) {
				break;
			}
			parser.next();
		}

	}

	/**
	 * Same walk as readInline, but stores the VastXMLKeys.VAST_AD_TAG_URI_STRING_ELE text in
	 * vastAdTagUri; error, impressions and creatives are collected the same way.
	 */
	private Wrapper readWrapper(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		Wrapper wrapper = new Wrapper();

		wrapper.creatives = new ArrayList<Creative>();
		wrapper.impressions = new ArrayList<String>();

		while (parser.next() != XmlPullParser.END_TAG
				|| !VastXMLKeys.WRAPPER.equalsIgnoreCase(parser.getName())) {

			String stringElement = parser.getName();

			if (parser.getEventType() == XmlPullParser.START_TAG) {

				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if ((VastXMLKeys.VAST_AD_TAG_URI_STRING_ELE)
							.equalsIgnoreCase(stringElement)) {
						wrapper.vastAdTagUri = readText(parser);
					} else if (VastXMLKeys.ERROR
							.equalsIgnoreCase(stringElement)) {
						wrapper.error = readText(parser);
					} else if (VastXMLKeys.Impression_STRING_ELE
							.equalsIgnoreCase(stringElement)) {
						wrapper.impressions.add(readText(parser));
					}
				}

				if (VastXMLKeys.CREATIVE_ELE_LIST
						.equalsIgnoreCase(stringElement)) {

					readCreatives(parser, wrapper.creatives);
				}
			}
		}
		return wrapper;
	}

	/**
	 * Child id and sequence elements, if present, replace the attribute values; a Linear child
	 * becomes creative.linear, the last one winning, and each CompanionAds element adds its
	 * companions to creative.companionAds. Stops on the creative element end tag.
	 */
	private Creative readCreative(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		Creative creative = new Creative();

		creative.companionAds = new ArrayList<Companion>();
		// Entered on the Creative start tag, whose id and sequence attributes are read here.
		creative.id = parser.getAttributeValue(NAMESPACE, "id");
		creative.sequence = parser.getAttributeValue(NAMESPACE, "sequence");

		while (parser.next() != XmlPullParser.END_TAG
				|| !(VastXMLKeys.CREATIVE_ELEMENT).equalsIgnoreCase(parser
						.getName())) {
			String stringElement = parser.getName();

			if (parser.getEventType() == XmlPullParser.START_TAG) {

				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (("id").equalsIgnoreCase(stringElement)) {
						creative.id = readText(parser);
					} else if (("sequence").equalsIgnoreCase(stringElement)) {
						creative.sequence = readText(parser);
					}
				}

				if (("Linear").equalsIgnoreCase(stringElement)) {
					creative.linear = readLinear(parser);
				} else if (("CompanionAds").equalsIgnoreCase(stringElement)) {
					readCompanionAds(parser, creative.companionAds);
				}

			}
		}
		return creative;
	}

	/**
	 * Duration text is kept as the raw string; MediaFiles, TrackingEvents and VideoClicks are each
	 * handed to their reader, which returns on that element's end tag.
	 */
	private Linear readLinear(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		Linear linear = new Linear();

		linear.trackingEvents = new ArrayList<Tracking>();
		linear.mediaFiles = new ArrayList<MediaFile>();

		while (parser.next() != XmlPullParser.END_TAG
				|| !("Linear").equalsIgnoreCase(parser.getName())) {

			if (parser.getEventType() == XmlPullParser.START_TAG) {

				String stringElement = parser.getName();

				if (parser.getEventType() == XmlPullParser.START_TAG
						&& ("Duration").equalsIgnoreCase(stringElement)) {
					linear.duration = readText(parser);
				} else if (("MediaFiles").equalsIgnoreCase(stringElement))
					readMediaFiles(parser, linear);
				else if (("TrackingEvents").equalsIgnoreCase(stringElement))
					readLinearTrackingEvents(parser, linear);
				else if (("VideoClicks").equalsIgnoreCase(stringElement)) {
					readVideoClicks(parser, linear);
				}
			}
		}
		return linear;
	}

	/**
	 * nextText must be called on a start tag and throws if the element has child elements; it
	 * returns the text, empty for an empty element, and leaves the parser on the matching end tag,
	 * from where the enclosing loop's next() moves on.
	 */
	private String readText(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		String result = parser.nextText();

		if (parser.getEventType() != XmlPullParser.END_TAG)
			parser.nextTag();

		return result;
	}

	/**
	 * Pull-parser errors propagate to the caller; the returned Vast may be empty, as described at
	 * readVast.
	 */
	public Vast parse(String in) throws Exception {
		XmlPullParser parser = createParser(in);
		return readVast(parser);
	}

}
