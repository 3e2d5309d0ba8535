/*
 * Checks the order in which QuartileTracker fires playback events. Fake supplies a scripted list
 * of positions and also records each AdController callback tagged with the position in seconds. A
 * local HttpServer answers every tracking URL with 204 and logs its path in hits, a synchronized
 * list because requests arrive on server threads. calls therefore shows which poll fired which
 * event, and hits shows which URLs were actually requested.
 */
package com.dorvero.android.ads.common.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvero.android.ads.api.AdController;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuartileTrackerTest {

	private HttpServer server;
	private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

	/** Plays positions (ms) of a 100 s video, one per poll, so seconds equal percent; records calls. */
	private class Fake implements VideoPositionProvider, AdController {
		/**
		 * Entries read "event@seconds". Because the video lasts 100 s, seconds are also percent:
		 * firstQuartile@25 means 25 %.
		 */
		final List<String> calls = new ArrayList<String>();
		final List<String> impressions = new ArrayList<String>(Arrays.asList(url("imp")));
		final int[] positions;
		final boolean creativeView;
		int next, pos;

		Fake(boolean creativeView, int... positions) {
			this.creativeView = creativeView;
			this.positions = positions;
		}

		public int fetchCurrentPosition() {
			// Each poll takes the next position; once past the end it keeps returning the last
			// one.
			pos = positions[Math.min(next++, positions.length - 1)];
			return pos;
		}

		public int fetchVideoDuration() {
			return 100000;
		}

		public List<String> getTrackingUrls(String event) {
			calls.add(event + "@" + pos / 1000);
			// With creativeView off, the creativeView event gets an empty URL list, so nothing is
			// requested for it.
			boolean none = event.equals("creativeView") && !creativeView;
			return none ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(url(event)));
		}

		public List<String> getImpressionUrls() {
			return impressions;
		}

		public void onImpressionsFired() {
			calls.add("impressionsFired");
		}

		public void onSkipOffsetReached() {
			calls.add("skip@" + pos / 1000);
		}

		public void reportError(String message) {
			calls.add("error");
		}
	}

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.add(exchange.getRequestURI().getPath());
			// A 204 with response length -1 sends no body, so each hit costs only its path entry.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String event) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + event;
	}

	private void awaitHits(String... expected) throws InterruptedException {
		// Waits up to about 5 s for at least as many hits as expected; the exact list is compared
		// after the extra pause.
		for (int i = 0; i < 100 && hits.size() < expected.length; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(100); // nothing extra may follow
		assertEquals(Arrays.asList(expected), hits);
	}

	@Test
	public void firesEventsInOrderWithCreativeView() throws Exception {
		// Position 0 fires nothing. start comes at 1 s, creativeView at 2 s, then impressions, and
		// the skip offset of 3 is reached at 3 s.
		Fake fake = new Fake(true, 0, 1000, 2000, 3000, 25000, 50000, 51000, 75000, 76000, 90000);
		new QuartileTracker(fake, true).trackPlayback(fake, 3);
		// At exactly 50 and 75 the earlier branch wins; skip offset and impressions come once.
		assertEquals(Arrays.asList("start@1", "creativeView@2", "impressionsFired", "skip@3",
				"firstQuartile@25", "midpoint@51", "thirdQuartile@76"), fake.calls);
		// After firing, the tracker empties the impression list, so the impressions are not sent
		// again.
		assertTrue(fake.impressions.isEmpty());
		awaitHits("/start", "/imp", "/creativeView", "/firstQuartile", "/midpoint", "/thirdQuartile");
	}

	@Test
	public void startFiresImpressionsWhenCreativeViewDisabled() throws Exception {
		Fake fake = new Fake(false, 1000, 2000, 30000, 60000, 80000);
		// A skip offset of -1 gives no skip call. With creativeView off, /imp is still requested
		// right after /start, but onImpressionsFired is not recorded.
		new QuartileTracker(fake, false).trackPlayback(fake, -1);
		assertEquals(Arrays.asList("start@1", "creativeView@1", "firstQuartile@30", "midpoint@60",
				"thirdQuartile@80"), fake.calls);
		awaitHits("/start", "/imp", "/firstQuartile", "/midpoint", "/thirdQuartile");
	}

	@Test
	public void cancelledTrackerFiresNothing() throws Exception {
		Fake fake = new Fake(true, 80000);
		QuartileTracker tracker = new QuartileTracker(fake, true);
		// Cancelled before trackPlayback, so not even a position is recorded in calls, and
		// awaitHits with no arguments expects an empty hit list.
		tracker.cancel(true);
		tracker.trackPlayback(fake, 0);
		assertEquals(new ArrayList<String>(), fake.calls);
		awaitHits();
	}
}
