/*
 * Checks that valueOfColor maps each signal's colour back to that signal and throws
 * IllegalArgumentException for an unknown colour or null.
 */
package ch.admin.smclient.webbeans.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MessageStatusSignalTest {

	@Test
	void valueOfColorFindsEachSignalAndRefusesAnUnknownColour() {
		for (MessageStatusSignal signal : MessageStatusSignal.values()) {
			assertEquals(signal, MessageStatusSignal.valueOfColor(signal.getColor()));
		}
		assertThrows(IllegalArgumentException.class, () -> MessageStatusSignal.valueOfColor("purple"));
		assertThrows(IllegalArgumentException.class, () -> MessageStatusSignal.valueOfColor(null));
	}
}
