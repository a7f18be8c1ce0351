/*
 * Checks that the history keeps the five newest entries, newest first, and drops the oldest when a
 * sixth arrives, both through addHistory with one argument and with two.
 */
package com.branero.metro.app.util;

import static org.junit.Assert.assertEquals;

import android.support.v4.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {

    private static List<Integer> stations() {
        List<Integer> ids = new ArrayList<>();
        // Only the first value of each pair, the station id, is compared.
        for (Pair<Integer, Integer> entry : HistoryManager.getInstance().getHistory()) ids.add(entry.first);
        return ids;
    }

    @Test
    public void theOldestEntryLeavesAFullHistory() {
        HistoryManager history = HistoryManager.getInstance();
        // Stops of the net: the history outlives this test and later screens list it.
        for (int i = 1; i <= 6; i++) history.addHistory(i);
        // Six adds leave 6 down to 2: five entries with the newest first, and 1 dropped.
        assertEquals(List.of(6, 5, 4, 3, 2), stations());
        for (int i = 1; i <= 6; i++) history.addHistory(10 + i, 1);
        assertEquals(List.of(16, 15, 14, 13, 12), stations());
    }
}
