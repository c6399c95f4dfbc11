/*
 * Sends LogProxy messages at three levels while System.err is captured, which is where
 * slf4j-simple writes. It checks that each line names the calling class, method and line, that the
 * error line carries its cause, and that debug output is left out.
 */
package com.icbc.hsm.software.journal;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LogProxyTest {

	@Test
	public void messagesGoToSlf4jWithTheirPosition() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Auto-flush is on, so written lines reach the buffer without an explicit flush.
		System.setErr(new PrintStream(captured, true, "UTF-8"));
		try {
			LogProxy.info("info message");
			LogProxy.error("error message", new IllegalStateException("cause"));
			LogProxy.debug("debug message");
		} finally {
			// Restored in finally so that a failing call does not leave later tests writing into
			// the buffer.
			System.setErr(err);
		}
		String log = captured.toString("UTF-8");
		assertTrue(log, log.contains("INFO com.icbc.hsm.software.journal.LogProxy - at "
				+ LogProxyTest.class.getName() + " messagesGoToSlf4jWithTheirPosition() line no. "));
		assertTrue(log, log.contains("info message"));
		assertTrue(log, log.contains("ERROR") && log.contains("error message") && log.contains("IllegalStateException: cause"));
		assertFalse("slf4j-simple logs info and above", log.contains("debug message"));
	}
}
