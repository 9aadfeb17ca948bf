package com.cyrimex.switcher_8x8.dr1_0_0;

/**
 * Text helpers for the module.
 */
public class NXHelper
{
	/**
	 * Returns the integer that the text holds: skips to the first digit (a '-' just before it makes
	 * the number negative), reads the digits and stops at the first non-digit, so "49200" gives
	 * 49200 and "x-5,3" gives -5. Text with no digit gives 0.
	 */
	public static int ATOI(String text)
	{
		int i = 0;
		int len = text.length();
		
		while(i < len && (text.charAt(i) < '0' || text.charAt(i) > '9'))
		{
			i++;
		}
		
		boolean negative = (i > 0) && (text.charAt(i - 1) == '-');
		int value = 0;
		
		while(i < len && text.charAt(i) >= '0' && text.charAt(i) <= '9')
		{
			value = (value * 10) + (text.charAt(i) - '0');
			i++;
		}
		
		return negative ? -value : value;
	}
}
