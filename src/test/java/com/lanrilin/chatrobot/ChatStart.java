package com.lanrilin.chatrobot;

import android.os.Looper;
import android.view.KeyEvent;

import com.pandorabots.pandora.TalkServer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs ChatActivity under Robolectric against the talk server stand-in, asks the
 * questions given as -Dquestions="Hello|What time is it?" and prints each reply, then the session,
 * user and clock. Its name keeps it out of mvn test's default set; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStart {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		TalkServer server = TalkServer.start();
		System.setProperty("chatrobot.talk", server.talkAddress());
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
		ChatActivity chat = controller.get();
		for (String question : System.getProperty("questions", "").split("\\|")) {
			if (!question.isBlank()) {
				System.out.println("You: " + question);
				System.out.println("Robot: " + ask(chat, question));
			}
		}
		run(3000);
		System.out.println("Session: " + chat.session.getText() + ", user: " + chat.user.getText()
				+ ", clock: " + chat.duration.getText());
		chat.finish();
		controller.pause().stop().destroy();
		server.stop();
	}

	/** Types the question, presses Enter as a user does and waits until the reply is typed. */
	static String ask(ChatActivity chat, String text) throws InterruptedException {
		chat.question.setText(text);
		chat.question.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		chat.question.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		until(chat.question::isEnabled);
		String typed;
		do {
			typed = chat.response.getText().toString();
			run(500);
		} while (!typed.equals(chat.response.getText().toString()));
		return typed;
	}

	/** Lets real time pass while the main looper runs what the clock, requests and typing post. */
	static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			run(10);
		}
	}
}
