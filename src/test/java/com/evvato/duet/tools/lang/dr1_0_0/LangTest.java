/*
 * Checks that ClassName.getClassName cuts the package from a class name, given an object or a
 * string, keeping a nested class's $ part and throwing NullPointerException on null or empty text,
 * and that Logger.debug prints only after enableDebug(true).
 */
package com.evvato.duet.tools.lang.dr1_0_0;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyrimex.switcher_8x8.dr1_0_0.TestPeer;

import java.util.Date;

import org.junit.jupiter.api.Test;

class LangTest
{
	@Test
	void classNameDropsThePackageOnly()
	{
		assertEquals("Date", ClassName.getClassName(new Date()));
		assertEquals("Outer$Inner", ClassName.getClassName("a.b.Outer$Inner"));
		assertThrows(NullPointerException.class, () -> ClassName.getClassName((Object)null));
		assertThrows(NullPointerException.class, () -> ClassName.getClassName(""));
	}

	@Test
	void debugIsSilentUntilEnabled()
	{
		Logger logger = new Logger();
		TestPeer.clearOutput();
		logger.debug("first");
		assertEquals(0, TestPeer.count("Logger: first"));
		logger.enableDebug(true);
		logger.debug("second");
		assertEquals(1, TestPeer.count("Logger: second"));
	}
}
