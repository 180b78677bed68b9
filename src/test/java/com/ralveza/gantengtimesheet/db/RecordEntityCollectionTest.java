/*
 * Tests date queries and listener calls of the shared record collection against the database that
 * TestApp starts. Each test ends by waiting for the Timesheet reload that its changes may start.
 */
package com.ralveza.gantengtimesheet.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralveza.gantengtimesheet.TestApp;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class RecordEntityCollectionTest {
    private final RecordEntityCollection records = RecordEntityCollection.getInstance();

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    private static RecordEntity record(Date date, String description) {
        RecordEntity record = new RecordEntity();
        record.setDate(date);
        record.setDuration(1.0);
        record.setRate(2.0);
        record.setDescription(description);
        record.setUpdated(new Date());
        return record;
    }

    @Test
    public void dateRangeIncludesBothEnds() throws Exception {
        for (int day = 9; day <= 13; day++) {
            // Five records, one on each day from 9 to 13 July 2030.
            assertTrue(record(TestApp.day(2030, 7, day), "day " + day).save());
        }
        // Cleared so that the query reads the database instead of cached results.
        records.clearCache();
        // Both ends count, so 10 to 12 yields three records, checked here in date order.
        List<RecordEntity> found = records.getRecordEntities(TestApp.day(2030, 7, 10), TestApp.day(2030, 7, 12));
        assertEquals(3, found.size());
        assertEquals("day 10", found.get(0).getDescription());
        assertEquals("day 12", found.get(2).getDescription());
        TestApp.waitForTable();
    }

    @Test
    public void insertAndDeleteReachTheListenersButUpdateDoesNot() throws Exception {
        // An array, because the listener lambda cannot change a local int.
        int[] calls = new int[1];
        RecordEntityCollectionListener listener = () -> calls[0]++;
        records.addListener(listener);
        try {
            RecordEntity record = record(TestApp.day(2030, 8, 1), "listened");
            assertTrue(record.save());
            assertFalse(record.isNew());
            // The insert sets the id, so the record is no longer new, and the listener has run
            // once.
            assertEquals(1, calls[0]);
            record.setDescription("changed");
            assertTrue(record.save());
            // Saving an existing record does not reach listeners, so the count stays at 1.
            assertEquals(1, calls[0]);
            assertTrue(record.delete());
            assertEquals(2, calls[0]);
        } finally {
            // Removed in finally so that a failed assert leaves no listener counting in later
            // tests.
            records.removeListener(listener);
        }
        TestApp.waitForTable();
    }
}
