/*
 * Checks WordUtil's segment format on one string. Segments are split by <c>, a segment written as
 * colour^size^text gets spans over its own text only, <t> becomes a newline and a plain segment
 * gets no span. Worked: 1^20^Hi<t> gives "Hi\n" with size 20 over 0-3 and colour 1, the first
 * colour, white. 14^0^Go gets colour 14 over 8-10, and no size span because its size is 0.
 */
package com.prirotor.shenmo.util;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WordUtilTest {

	@Test
	public void segmentsGetTheirSizeAndOneBasedColourOverTheirOwnText() {
		WordUtil wordUtil = new WordUtil();
		wordUtil.setWordUtil("1^20^Hi<t><c>plain<c>14^0^Go");
		SpannableString text = wordUtil.getSpannableStringWord();
		assertEquals("Hi\nplainGo", text.toString());

		AbsoluteSizeSpan[] sizes = text.getSpans(0, text.length(), AbsoluteSizeSpan.class);
		assertEquals(1, sizes.length);
		assertEquals(20, sizes[0].getSize());
		assertEquals(0, text.getSpanStart(sizes[0]));
		assertEquals(3, text.getSpanEnd(sizes[0]));

		ForegroundColorSpan[] colours = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals(2, colours.length);
		assertEquals(0xFFFFFFFF, colours[0].getForegroundColor());
		assertEquals(0xFFFFD813, colours[1].getForegroundColor());
		assertEquals(8, text.getSpanStart(colours[1]));
		assertEquals(10, text.getSpanEnd(colours[1]));
	}
}
