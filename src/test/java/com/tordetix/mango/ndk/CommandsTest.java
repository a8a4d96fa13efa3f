/*
 * Checks how NDKMain.handleCommand hands a command to the listeners added with addCommandListener,
 * and what it answers when none matches or one throws. Each listener answers with its tag, the
 * call id and the second argument, so the answer shows which listener ran.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertEquals;

import bridge.NativeCallback;

import org.junit.Test;

public class CommandsTest extends AppTest {

	/** A listener for commands starting with prefix; a null answer throws. */
	private static NativeCallback listener(String prefix, String answer) {
		// The anonymous listener keeps both arguments; describe() hands back the prefix, which is
		// what the command is matched against.
		return new NativeCallback() {
			@Override
			public String call(long id, String arg1, String arg2) {
				if (answer == null) throw new IllegalStateException("listener failed");
				return answer + ":" + id + ":" + arg2;
			}

			@Override
			public String describe() {
				return prefix;
			}
		};
	}

	@Test
	public void firstListenerWhosePrefixStartsTheCommandAnswers() {
		assertEquals("", NDKMain.handleCommand(1, "chat.send", "hi"));
		NativeCallback chat = listener("chat.", "chat");
		NativeCallback any = listener("", "any");
		NDKMain.addCommandListener(chat);
		NDKMain.addCommandListener(any);
		assertEquals("chat:2:hi", NDKMain.handleCommand(2, "chat.send", "hi"));
		assertEquals("any:3:x", NDKMain.handleCommand(3, "shop.buy", "x"));

		// Added again, chat goes last.
		NDKMain.addCommandListener(chat);
		// The empty prefix of any starts every command, so with any now ahead of chat it answers
		// chat.send.
		assertEquals("any:4:hi", NDKMain.handleCommand(4, "chat.send", "hi"));
		NDKMain.removeCommandListener(any);
		assertEquals("chat:5:hi", NDKMain.handleCommand(5, "chat.send", "hi"));
		// With only chat left, shop.buy matches no prefix and the answer is the empty string, as
		// before any listener was added.
		assertEquals("", NDKMain.handleCommand(6, "shop.buy", "x"));
		NDKMain.removeCommandListener(chat);
	}

	@Test
	public void failingListenerOrNoCommandAnswersEmpty() {
		NativeCallback broken = listener("pay.", null);
		NDKMain.addCommandListener(broken);
		// A throwing listener yields "" rather than an exception reaching the caller, and a null
		// command also yields "".
		assertEquals("", NDKMain.handleCommand(7, "pay.start", "9"));
		assertEquals("", NDKMain.handleCommand(8, null, "9"));
		NDKMain.removeCommandListener(broken);
	}
}
