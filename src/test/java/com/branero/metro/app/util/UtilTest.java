/*
 * Robolectric tests for the Util helpers: bold spans on filter matches, elapsed-time text, stop
 * filtering, nearest-stop ordering and reading a card number from an NFC intent. The stop tests
 * read the stop data through CoreProvider, so they depend on particular stop ids in that data.
 */
package com.branero.metro.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

import com.branero.metro.app.core.CoreProvider;
import com.branero.metro.interfaces.Stop;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void spanMatchingTextBoldsEveryMatchIgnoringCaseAndAccents() {
        // The filter has surrounding spaces and capitals, and the text has an accented and a plain
        // form, yet both five-letter words match: 0 to 5 and 8 to 13.
        Spanned text = (Spanned) Util.spanMatchingText("Ávila y avila", " AVILA ");
        CharacterStyle[] spans = text.getSpans(0, text.length(), CharacterStyle.class);
        assertEquals(2, spans.length);
        int[][] expected = {{0, 5}, {8, 13}};
        for (int i = 0; i < 2; i++) {
            // Each span is a CharacterStyle wrapper, so getUnderlying is used to reach the bold
            // StyleSpan inside it.
            assertEquals(Typeface.BOLD, ((StyleSpan) spans[i].getUnderlying()).getStyle());
            assertEquals(expected[i][0], text.getSpanStart(spans[i]));
            assertEquals(expected[i][1], text.getSpanEnd(spans[i]));
        }
        // A null filter adds no spans of any kind.
        Spanned none = (Spanned) Util.spanMatchingText("Ávila", null);
        assertEquals(0, none.getSpans(0, none.length(), Object.class).length);
    }

    @Test
    public void formatTimeElapsedGivesTheTwoLargestUnits() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Date from = new Date(0);
        // 3907 s is 1 h 5 min 7 s, and only the two largest units are written.
        assertEquals("1 h 5 min", Util.formatTimeElapsed(from, new Date((3600 + 5 * 60 + 7) * 1000L), res));
        assertEquals("2 d 3 h", Util.formatTimeElapsed(from, new Date((2 * 86400 + 3 * 3600 + 60) * 1000L), res));
        // A zero unit ends the text: 1 d 0 h 5 min reads "1 d".
        assertEquals("1 d", Util.formatTimeElapsed(from, new Date((86400 + 300) * 1000L), res));
        // Under a minute with seconds off, the text is empty.
        assertEquals("", Util.formatTimeElapsed(from, new Date(59 * 1000L), res));
        // An end before the start also gives empty text.
        assertEquals("", Util.formatTimeElapsed(new Date(600 * 1000L), from, res));
        // The boolean flag turns on seconds, so even a zero span reads "0 s".
        assertEquals("5 s", Util.formatTimeElapsed(from, new Date(5 * 1000L), true, res));
        assertEquals("0 s", Util.formatTimeElapsed(from, from, true, res));
        // This overload takes plain seconds: 9 h 30 min less 8 h gives 5400 s, which reads 1 h 30
        // min.
        assertEquals("1 h 30 min", Util.formatTimeElapsed(8 * 3600, 9 * 3600 + 1800, res));
    }

    @Test
    public void isMatchingWithFilterIgnoresCaseAccentsAndSpaces() {
        // Stop 11 in the bundled data is the stop the filters below are matched against.
        Stop ermita = CoreProvider.getInstance().getStopById(11);
        // A null or blank filter matches every stop.
        assertTrue(Util.isMatchingWithFilter(null, ermita));
        assertTrue(Util.isMatchingWithFilter("  ", ermita));
        assertTrue(Util.isMatchingWithFilter(" ÉRMI ", ermita));
        assertTrue(Util.isMatchingWithFilter("mita", ermita));
        // The whole filter must appear in the name, so a longer word fails.
        assertFalse(Util.isMatchingWithFilter("ermitas", ermita));
    }

    @Test
    public void getNearStopsGivesTheNearestFirst() {
        List<Stop> stops = CoreProvider.getInstance().getStops();
        // Stop 1's own position is the origin, so it comes first at distance zero.
        LatLng poniente = Util.convert(CoreProvider.getInstance().getStopById(1).getGeoPoint());
        List<Integer> ids = new ArrayList<>();
        for (Stop s : Util.getNearStops(3, stops, poniente)) ids.add(s.getId());
        // Ids follow increasing distance from the origin, not list order.
        assertEquals(List.of(1, 2, 14), ids);
        // Asking for more stops than the list holds returns the whole list of two.
        assertEquals(2, Util.getNearStops(5, stops.subList(0, 2), poniente).size());
    }

    @Test
    public void getNfcCardReadsTheTagThenTheExtraElseNull() {
        // Tag id bytes are an unsigned little-endian number: 0x80 + 0x01 * 256.
        Tag tag = Tag.createMockTag(new byte[]{(byte) 0x80, 0x01}, new int[0], new android.os.Bundle[0], 0L);
        // With both a tag and the extra present, the tag's id wins over the extra's "77".
        Intent fromTag = new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra("NfcFromActivity", "77");
        assertEquals("384", Util.getNfcCard(fromTag));
        // Without a tag, the "NfcFromActivity" extra is returned unchanged.
        assertEquals("77", Util.getNfcCard(new Intent().putExtra("NfcFromActivity", "77")));
        // With neither source present, the result is null.
        assertNull(Util.getNfcCard(new Intent()));
    }
}
