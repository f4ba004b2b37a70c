/*
 * Tests ChatActivity under Robolectric by pointing the "chatrobot.talk" system property at a local
 * server and asking questions through ChatStart.ask. Results are read from the activity's views,
 * from ShadowToast and from ShadowLog messages under the "EasyTracker" and "Ads" tags. serve()
 * sets the property each time it starts a server, and several tests swap servers between questions
 * on one open activity.
 */
package com.lanrilin.chatrobot;

import android.view.KeyEvent;
import android.view.View;

import com.pandorabots.pandora.TalkServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	/**
	 * The reply is the text after "<b>A.L.I.C.E.:</b>" up to the next "<br/>", so this page yields
	 * "Hi".
	 */
	private static final String REPLY_PAGE = "<html><b>A.L.I.C.E.:</b>Hi<br/></html>";

	@Test
	public void opensTheChat() {
		ChatActivity chat = open();
		// Eight letters or digits, with 0 excluded by the pattern; the user is "Guest-" plus three
		// such characters.
		assertTrue(chat.session.getText().toString().matches("[A-Za-z1-9]{8}"));
		assertTrue(chat.user.getText().toString().matches("Guest-[A-Za-z1-9]{3}"));
		assertEquals(View.INVISIBLE, chat.loading.getVisibility());
	}

	@Test
	public void clockTicksEachSecondAndShowsHours() throws Exception {
		ChatActivity chat = open();
		ChatStart.until(() -> chat.duration.getText().length() > 0);
		assertTrue(chat.duration.getText().toString().matches("0:00:0\\d"));
		// 3725 s is 1 h, 2 min and 5 s (3600 + 120 + 5), so the first "1:" text must be exactly
		// "1:02:05".
		chat.counter = 3725;
		ChatStart.until(() -> chat.duration.getText().toString().startsWith("1:"));
		assertEquals("1:02:05", chat.duration.getText().toString());
	}

	@Test
	public void startStopAndEndOfChatReachTheTracker() throws Exception {
		// The controller is kept so the test can drive pause, stop and destroy after finish().
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
		ChatActivity chat = controller.get();
		ChatStart.until(() -> chat.duration.getText().length() > 0);
		chat.finish();
		controller.pause().stop().destroy();
		// The END_CHAT hit sits between start and stop, with the shown duration as its label and
		// the counter as its value.
		assertEquals(List.of("activity start: " + ChatActivity.class.getName(),
				"hit sent: {hitType=event, category=END_CHAT, action=duration, label=" + chat.duration.getText()
						+ ", value=" + chat.counter + "}",
				"activity stop: " + ChatActivity.class.getName()), messages("EasyTracker"));
		// The 100 ms run lets pending work settle, and the 1.5 s run spans more than one tick, so
		// an unchanged counter shows that the clock stopped with the activity.
		ChatStart.run(100);
		int seconds = chat.counter;
		ChatStart.run(1500);
		assertEquals(seconds, chat.counter);
	}

	@Test
	public void asksTheRobotWithinOneSession() throws Exception {
		TalkServer server = TalkServer.start();
		System.setProperty("chatrobot.talk", server.talkAddress());
		ChatActivity chat = open();
		// TalkServer counts questions per session cookie, so the count of 2 here shows that the
		// cookie was sent back.
		assertEquals(" You said: Hello. Questions in this session: 1", ChatStart.ask(chat, "Hello"));
		assertEquals(" You said: How are you. Questions in this session: 2", ChatStart.ask(chat, "How are you"));
		assertEquals("", chat.question.getText().toString());
		assertTrue(chat.question.isEnabled());
		assertEquals(View.INVISIBLE, chat.loading.getVisibility());
		server.stop();
	}

	@Test
	public void keepsTheCookieOnlyWhenExactlyOneIsSet() throws Exception {
		// The handler runs on the server's thread while the test thread reads the list.
		List<String> cookies = new CopyOnWriteArrayList<String>();
		HttpServer server = serve(exchange -> {
			// A request without a cookie is recorded as "null".
			cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
			exchange.getResponseHeaders().add("Set-Cookie", "id=" + cookies.size() + "; Path=/");
			if (cookies.size() == 2) {
				exchange.getResponseHeaders().add("Set-Cookie", "other=2");
			}
			answer(exchange, 200, REPLY_PAGE);
		});
		ChatActivity chat = open();
		for (int i = 0; i < 3; i++) {
			ChatStart.ask(chat, "Hello");
		}
		// The second request carries id=1. The third still carries id=1, because the second
		// response set two cookies and was not kept.
		assertEquals(List.of("null", "id=1", "id=1"), cookies);
		server.stop(0);
	}

	@Test
	public void failedRequestsGiveTheErrorToast() throws Exception {
		// Binding and then closing gives a port with nothing listening, so the connection is
		// refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("chatrobot.talk", "http://127.0.0.1:" + closed.getLocalPort() + "/pandora/talk?");
		ChatActivity chat = open();
		chat.question.setText("Hello");
		// Only the key-down event is sent, and the request must already be under way at that
		// point.
		chat.question.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertFalse(chat.question.isEnabled());
		assertEquals(View.VISIBLE, chat.loading.getVisibility());
		ChatStart.until(chat.question::isEnabled);
		assertEquals(chat.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, chat.loading.getVisibility());

		// The reset makes the next toast check depend only on the 500 response, whose body is a
		// valid page yet still gives the error toast.
		ShadowToast.reset();
		HttpServer server = serve(exchange -> answer(exchange, 500, REPLY_PAGE));
		ChatStart.ask(chat, "Hello");
		assertEquals(chat.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
		assertEquals("", chat.response.getText().toString());
		server.stop(0);
	}

	@Test
	public void readsTheReplyOutOfThePage() throws Exception {
		HttpServer server = serve(exchange -> answer(exchange, 200,
				"<html><b>A.L.I.C.E.:</b>answer = 42, answer = 43<br/>more<br/></html>"));
		ChatActivity chat = open();
		// Only the text after the first "answer = " is kept, and a page without the marker gets
		// the fixed apology.
		assertEquals("42, answer = 43", ChatStart.ask(chat, "What is the answer?"));
		server.stop(0);
		server = serve(exchange -> answer(exchange, 200, "<html><body>The robot is asleep.</body></html>"));
		assertEquals("Hmm.. There is a problem in my side! What did you said ?", ChatStart.ask(chat, "Hello"));
		server.stop(0);
		server = serve(exchange -> answer(exchange, 200, "Asleep"));
		assertEquals("Hmm.. There is a problem in my side! What did you said ?", ChatStart.ask(chat, "Hello"));
		server.stop(0);
	}

	@Test
	public void showsAnInterstitialAfterTheThirdReply() throws Exception {
		HttpServer server = serve(exchange -> answer(exchange, 200, REPLY_PAGE));
		ChatActivity chat = open();
		ChatStart.ask(chat, "One");
		ChatStart.ask(chat, "Two");
		assertEquals(List.of(), messages("Ads"));
		ChatStart.ask(chat, "Three");
		// No ad is logged right after the third reply; the interstitial appears only after later
		// looper work.
		assertEquals(List.of(), messages("Ads"));
		ChatStart.until(() -> !messages("Ads").isEmpty());
		assertEquals(List.of("interstitial of ad unit ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX shown"), messages("Ads"));
		server.stop(0);
	}

	private static ChatActivity open() {
		return Robolectric.buildActivity(ChatActivity.class).setup().get();
	}

	private static List<String> messages(String tag) {
		List<String> messages = new ArrayList<String>();
		// Messages are collected in the order they were logged for the tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** A server of a few lines on 127.0.0.1 that the talk address setting points at. */
	private static HttpServer serve(HttpHandler handler) throws IOException {
		// Port 0 takes any free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		// The "/" context catches "/talk" with any query that the activity appends.
		System.setProperty("chatrobot.talk", "http://127.0.0.1:" + server.getAddress().getPort() + "/talk?");
		return server;
	}

	private static void answer(HttpExchange exchange, int status, String page) throws IOException {
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		// The length is the UTF-8 byte count, and closing the exchange completes the response.
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
