/*
 * Calls Api directly, outside any screen, and checks what its callbacks deliver. The call helper
 * turns each callback request into a return value by running the looper until the listener fires.
 * The tests cover the full and the per-category active offers, a daily offer with its status, an
 * unknown id, and offers pushed to a subscribed device token. A last test calls the private XML
 * parser by reflection with malformed input.
 */
package hr.melbenor.aapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import hr.melbenor.aapp.model.ActiveOffers;
import hr.melbenor.aapp.model.Offer;
import hr.melbenor.aapp.model.OfferStatus;
import hr.melbenor.aapp.model.authorization.BasicAuthorizationResponse;
import hr.melbenor.aapp.network.Api;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Api as the app calls it, against the offers server stand-in, and the rules of its active-offers
 * parser.
 */
public class ApiTest extends AppTest {

	/**
	 * The listener stores the result and sets a flag; waitUntil runs the looper until the flag is
	 * set, so a null result still counts as done.
	 */
	private static <T> T call(java.util.function.Consumer<Api.ApiCallCompletedListener<T>> request) {
		final AtomicReference<T> result = new AtomicReference<T>();
		final boolean[] done = { false };
		request.accept(r -> {
			result.set(r);
			done[0] = true;
		});
		waitUntil(() -> done[0]);
		return result.get();
	}

	private static Api api() {
		// Each request gets a fresh Api on the Robolectric application.
		Application app = RuntimeEnvironment.getApplication();
		return new Api(app);
	}

	@Test
	public void activeOffersForAllAndForOneCategory() {
		ActiveOffers all = call(l -> api().getActiveOffers(l, false));
		Set<Integer> ids = new HashSet<Integer>();
		Offer split = null;
		for (Offer o : all.getOffers()) {
			ids.add(o.getId());
			// 105 is the offer whose own city differs from its company's location city, checked
			// below.
			if (o.getId() == 105)
				split = o;
		}
		// every offer once, the last one too
		assertEquals(9, all.getOffers().size());
		assertEquals(9, ids.size());
		// the offer's own city and its company's location city are kept apart
		assertEquals("Zagreb", split.getCity());
		assertEquals("Velika Gorica", split.getCompany().getLocations().get(0).getCity());

		ActiveOffers restaurants = call(l -> api().getActiveOffers(2, 3, l));
		// Three offers for category 2; each one returned must carry category 2.
		assertEquals(3, restaurants.getOffers().size());
		for (Offer o : restaurants.getOffers())
			assertEquals(2, o.getCategory());
	}

	@Test
	public void dailyOfferAndItsStatus() {
		Offer offer = call(l -> api().getDailyOffer(104, l));
		assertEquals(104, offer.getId());
		assertTrue(offer.hasMultipleProducts());
		assertEquals(3, offer.getProducts().size());
		// Counts links over all notes; a note whose link list is null adds zero.
		int links = 0;
		for (hr.melbenor.aapp.model.TextContainer note : offer.getNotes())
			links += note.getText().getLinks() == null ? 0 : note.getText().getLinks().size();
		assertTrue(links > 0);
		assertTrue(offer.getGalleryImages().size() > 0);
		assertTrue(offer.getLocations().size() > 0);

		OfferStatus status = call(l -> api().getOfferStatus(104, l));
		assertEquals(104, status.getOfferId());

		// An unknown id yields a null result rather than an error; the explicit type witness is
		// needed because the lambda alone does not fix T.
		assertNull(ApiTest.<Offer>call(l -> api().getDailyOffer(999, l)));
	}

	@Test
	public void notificationOffersAreThosePushedToTheDevice() {
		// A unique token keeps pushes from earlier runs on the shared server out of this check.
		String token = "token-" + System.nanoTime();
		ApiTest.<BasicAuthorizationResponse>call(l -> api().pushNotificationSubscribe(token, l));
		// Right after subscribing the token has no offers; after the server pushes 107 it has
		// exactly that one.
		assertEquals(0, ApiTest.<ActiveOffers>call(l -> api().getNotificationOffers(l, token)).getOffers().size());
		server.push(107);
		ActiveOffers pushed = call(l -> api().getNotificationOffers(l, token));
		assertEquals(1, pushed.getOffers().size());
		assertEquals(107, pushed.getOffers().get(0).getId());
	}

	@Test
	public void brokenXmlGivesNoOffers() throws Exception {
		Method parse = Api.class.getDeclaredMethod("activeOffersAlternativeXmlParsing", String.class);
		parse.setAccessible(true);
		// The input leaves the offer element unclosed; the parser must return null rather than a
		// partial list.
		assertNull(parse.invoke(api(), "<activeOffers><offers><offer><id>1</id></offers></activeOffers>"));
	}
}
