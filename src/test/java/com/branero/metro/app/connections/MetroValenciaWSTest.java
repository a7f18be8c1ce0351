/*
 * Checks, with the StubServerRule in place for each test, that a lookup of a card the service does
 * not know returns code 200 and a null card instead of failing.
 */
package com.branero.metro.app.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.branero.metro.app.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetroValenciaWSTest {

    @Rule
    public StubServerRule local = new StubServerRule();

    @Test
    public void anUnknownCardIsCode200WithoutCard() {
        MetroValenciaWS.Response unknown = MetroValenciaWS.getCardData("999999", "Other");
        assertEquals(200, unknown.code);
        assertNull(unknown.card);
    }
}
