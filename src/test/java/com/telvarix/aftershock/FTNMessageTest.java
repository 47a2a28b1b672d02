/*
 * Unit tests that pin down FTNMessage's text rendering through expected output strings. One test
 * checks the HTML form, where each line ends in a break tag and a URL becomes a link whose text
 * equals its target. The other drives getQuotedText over sample texts. It checks the quote prefix
 * built from the sender's name, rewrapping of long lines, removal of shared indentation, and how
 * existing quotes gain one more marker. Most quoting cases run with the second argument set to 1
 * and then 0, to show where merging of consecutive source lines changes the result.
 */
package com.telvarix.aftershock;

import org.junit.Assert;
import org.junit.Test;

public class FTNMessageTest {
	@Test
	public void testGetDecodedHtmlText() {
		FTNMessage tester = new FTNMessage();
		tester.setText("qwe");
		// Each rendered line ends with a break tag and a newline, even a single line with no
		// newline of its own.
		Assert.assertEquals("Bad html,", new String("qwe<br />\n"), tester.getDecodedHtmlText().toString());
		tester.setText("http://example.com/");
		// A bare URL becomes an anchor whose href and text are both the URL.
		Assert.assertEquals("Bad html,", new String("<a href=\"http://example.com/\">http://example.com/</a><br />\n"), tester.getDecodedHtmlText().toString());
		// A word that begins like a link scheme but ends the line stays in the line.
		tester.setText("see ht");
		Assert.assertEquals("Bad html,", "see ht<br />\n", tester.getDecodedHtmlText().toString());
	}
	@Test
	public void testGetQuotedText() {
		FTNMessage tester = new FTNMessage();
		// With no text set, the result is empty rather than a lone prefix.
		Assert.assertEquals("Quoted text must be empty.", new String(""), tester.getQuotedText(false, 1));
		tester.setText("qwe");
		// With no sender set, the prefix is " > " with no initials; every quoted line ends in a
		// carriage return.
		Assert.assertEquals("Bad quoting", new String(" > qwe\r"), tester.getQuotedText(false, 1));
		tester.setFrom("Nobody");
		// Initials are the first letter of each word of the sender, with case kept: "Nobody in
		// Particular" gives NiP.
		Assert.assertEquals("Bad quoting", new String(" N> qwe\r"), tester.getQuotedText(false, 1));
		tester.setFrom("Nobody in Particular");
		Assert.assertEquals("Bad quoting", new String(" NiP> qwe\r"), tester.getQuotedText(false, 1));
		tester.setFrom("Ivan Petrov");
		Assert.assertEquals("Bad quoting", new String(" IP> qwe\r"), tester.getQuotedText(false, 1));
		// The three lines share 3 leading spaces, which are dropped, while the extra 2 spaces of
		// the first two lines are kept, so the drawing keeps its shape when quoted.
		tester.setText("     +-+\r"+
				"     | |\r"+
				"   +-+ +-+\r");
		// Even with 1, these indented lines stay separate rather than being merged.
		Assert.assertEquals("Bad quoting", new String(
				" IP>   +-+\r"+
				" IP>   | |\r"+
				" IP> +-+ +-+\r"), tester.getQuotedText(false, 1));
		tester.setText("     +-+\r"+
				"     | |\r"+
				"   +-+ +-+\r");
		Assert.assertEquals("Bad quoting", new String(
				" IP>   +-+\r"+
				" IP>   | |\r"+
				" IP> +-+ +-+\r"), tester.getQuotedText(false, 0));
		tester.setText("I resolved this issue by removing the existing "+
				"JUnit run configuration, and using an Android JUnit "+
				"run configuration instead.\r"+
				"Eclipse should ask you whether you want to use an "+
				"Eclipse runner or Android runner when you try to "+
				"run as a JUnit test. Choose the latter.");
		// With 1, the two source lines merge into one paragraph and rewrap. The first output line
		// is 76 characters and adding " and" would make 80, so the break falls there.
		Assert.assertEquals("Bad quoting", new String(
				" IP> I resolved this issue by removing the existing "+
				"JUnit run configuration,\r"+
				" IP> and using an Android JUnit run configuration "+
				"instead. Eclipse should ask\r"+
				" IP> you whether you want to use an Eclipse runner "+
				"or Android runner when you\r"+
				" IP> try to run as a JUnit test. Choose the latter.\r"), tester.getQuotedText(false, 1));
		tester.setText("I resolved this issue by removing the existing "+
				"JUnit run configuration, and using an Android JUnit "+
				"run configuration instead.\r"+
				"Eclipse should ask you whether you want to use an "+
				"Eclipse runner or Android runner when you try to "+
				"run as a JUnit test. Choose the latter.");
		// With 0, each source line is wrapped on its own, so a break follows "instead." before
		// "Eclipse".
		Assert.assertEquals("Bad quoting", new String(
				" IP> I resolved this issue by removing the existing "+
				"JUnit run configuration,\r"+
				" IP> and using an Android JUnit run configuration "+
				"instead.\r"+
				" IP> Eclipse should ask you whether you want to use an "+
				"Eclipse runner or\r"+
				" IP> Android runner when you try to run as a JUnit "+
				"test. Choose the latter.\r"), tester.getQuotedText(false, 0));
		tester.setText("I resolved this issue by removing the existing "+
				"JUnit run configuration, and using an Android JUnit "+
				"run configuration instead.\r\r"+
				"Eclipse should ask you whether you want to use an "+
				"Eclipse runner or Android runner when you try to "+
				"run as a JUnit test. Choose the latter.");
		// A blank line between paragraphs stays a bare carriage return with no prefix, and keeps
		// the paragraphs apart even with 1.
		Assert.assertEquals("Bad quoting", new String(
				" IP> I resolved this issue by removing the existing "+
				"JUnit run configuration,\r"+
				" IP> and using an Android JUnit run configuration "+
				"instead.\r"+
				"\r"+
				" IP> Eclipse should ask you whether you want to use an "+
				"Eclipse runner or\r"+
				" IP> Android runner when you try to run as a JUnit "+
				"test. Choose the latter.\r"), tester.getQuotedText(false, 1));
		tester.setText("     AK> I resolved this issue by removing the existing "+
				"JUnit run configuration, and using an Android JUnit "+
				"run configuration instead.\r"+
				"AK> Eclipse should ask you whether you want to use an "+
				"Eclipse runner or Android runner when you try to "+
				"run as a JUnit test. Choose the latter.\r"+
				"That's great.");
		// An existing quote keeps its own initials and gains one more marker. Leading spaces
		// before it are dropped, the two AK lines merge with 1, and the unquoted last line gets
		// the sender's prefix.
		Assert.assertEquals("Bad quoting", new String(
				" AK>> I resolved this issue by removing the existing "+
				"JUnit run configuration,\r"+
				" AK>> and using an Android JUnit run configuration "+
				"instead. Eclipse should ask\r"+
				" AK>> you whether you want to use an Eclipse runner or "+
				"Android runner when you\r"+
				" AK>> try to run as a JUnit test. Choose the latter.\r"+
				" IP> That's great.\r"), tester.getQuotedText(false, 1));
		tester.setText("     AK> I resolved this issue by removing the existing "+
				"JUnit run configuration, and using an Android JUnit "+
				"run configuration instead.\r"+
				"AK> Eclipse should ask you whether you want to use an "+
				"Eclipse runner or Android runner when you try to "+
				"run as a JUnit test. Choose the latter.\r"+
				"That's great.");
		Assert.assertEquals("Bad quoting", new String(
				" AK>> I resolved this issue by removing the existing "+
				"JUnit run configuration,\r"+
				" AK>> and using an Android JUnit run configuration "+
				"instead.\r"+
				" AK>> Eclipse should ask you whether you want to use an "+
				"Eclipse runner or\r"+
				" AK>> Android runner when you try to run as a JUnit "+
				"test. Choose the latter.\r"+
				" IP> That's great.\r"), tester.getQuotedText(false, 0));
		tester.setText("     AK>> I resolved this issue by removing the existing "+
				"JUnit run configuration, and using an Android JUnit "+
				"run configuration instead.\r"+
				"ER> Eclipse should ask you whether you want to use an "+
				"Eclipse runner or Android runner when you try to "+
				"run as a JUnit test. Choose the latter.\r"+
				"That's great.");
		// Lines with different initials, AK and ER, are not merged even with 1, and each keeps its
		// own depth plus one.
		Assert.assertEquals("Bad quoting", new String(
				" AK>>> I resolved this issue by removing the existing "+
				"JUnit run configuration,\r"+
				" AK>>> and using an Android JUnit run configuration "+
				"instead.\r"+
				" ER>> Eclipse should ask you whether you want to use an "+
				"Eclipse runner or\r"+
				" ER>> Android runner when you try to run as a JUnit "+
				"test. Choose the latter.\r"+
				" IP> That's great.\r"), tester.getQuotedText(false, 1));
		tester.setText("     AK>> I resolved this issue by removing the existing "+
				"JUnit run configuration, and using an Android JUnit "+
				"run configuration instead.\r"+
				"ER> Eclipse should ask you whether you want to use an "+
				"Eclipse runner or Android runner when you try to "+
				"run as a JUnit test. Choose the latter.\r"+
				"That's great.");
		// The expected text is the same as with 1, since no two adjacent lines share a prefix.
		Assert.assertEquals("Bad quoting", new String(
				" AK>>> I resolved this issue by removing the existing "+
				"JUnit run configuration,\r"+
				" AK>>> and using an Android JUnit run configuration "+
				"instead.\r"+
				" ER>> Eclipse should ask you whether you want to use an "+
				"Eclipse runner or\r"+
				" ER>> Android runner when you try to run as a JUnit "+
				"test. Choose the latter.\r"+
				" IP> That's great.\r"), tester.getQuotedText(false, 0));
		tester.setText(" VA>>> To be\r"+
				"ER>> OR not to be\r"+
				"AG> You can choose your destiny\r"+
				"O.K.");
		// Every level gains one marker: three become four, two become three, and one becomes two.
		Assert.assertEquals("Bad quoting", new String(
				" VA>>>> To be\r"+
				" ER>>> OR not to be\r"+
				" AG>> You can choose your destiny\r"+
				" IP> O.K.\r"), tester.getQuotedText(false, 1));
		tester.setText(" VA>>> To be\r"+
				"ER>> OR not to be\r"+
				"AG> You can choose your destiny\r"+
				"O.K.");
		Assert.assertEquals("Bad quoting", new String(
				" VA>>>> To be\r"+
				" ER>>> OR not to be\r"+
				" AG>> You can choose your destiny\r"+
				" IP> O.K.\r"), tester.getQuotedText(false, 0));
		// The first output line holds eight 8-letter words, 76 characters with the prefix, since a
		// ninth word would bring it to 85.
		tester.setText("word0xyz word1xyz word2xyz word3xyz word4xyz word5xyz word6xyz word7xyz "+
				"word8xyz word9xyz word0xyz word1xyz word2xyz word3xyz word4xyz word5xyz ending\r"+
				"AK> short\r");
		// The tail left over from a joined line keeps its own prefix when the next line's prefix
		// differs in length, and is wrapped by it.
		Assert.assertEquals("Bad quoting",
				" IP> word0xyz word1xyz word2xyz word3xyz word4xyz word5xyz word6xyz word7xyz\r"+
				" IP> word8xyz word9xyz word0xyz word1xyz word2xyz word3xyz word4xyz word5xyz\r"+
				" IP> ending\r"+
				" AK>> short\r", tester.getQuotedText(false, 1));
	}
}
