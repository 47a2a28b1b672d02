/*
 * Checks that parse followed by toString drops a zero point and keeps the domain, including the
 * node 0 case.
 */
package com.telvarix.aftershock;

import org.junit.Assert;
import org.junit.Test;

public class FTNAddressTest
{
	@Test
	public void parseTest()
	{
		FTNAddress tester = new FTNAddress();
		tester.parse("1:261/38.0@fidonet");
		Assert.assertEquals("Bad parse1,", new String("1:261/38@fidonet"), tester.toString());
		tester.parse("1:261/100.0@fidonet");
		Assert.assertEquals("Bad parse2,", new String("1:261/100@fidonet"), tester.toString());
		// Covers a hyphenated domain and a three-digit zone.
		tester.parse("115:1000/0.0@pascal-net");
		Assert.assertEquals("Bad parse3,", new String("115:1000/0@pascal-net"), tester.toString());
		tester.parse("1:1/0.0@fidonet");
		Assert.assertEquals("Bad parse4,", new String("1:1/0@fidonet"), tester.toString());
	}
}
