/*
 * Plain JUnit checks of SimpleTime as an hour and minute of the day: strict ordering with before
 * and after, value equality with matching hash codes, and 24-hour and 12-hour formatting.
 */
package com.weldano.headsup.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class SimpleTimeTest {

    @Test
    public void orderIsStrictWithinTheDay() {
        SimpleTime morning = new SimpleTime(7, 5);
        assertTrue(morning.before(new SimpleTime(7, 6)));
        assertTrue(morning.after(new SimpleTime(6, 59)));
        // Equal times are neither before nor after each other.
        assertFalse(morning.before(new SimpleTime(7, 5)));
        assertFalse(morning.after(new SimpleTime(7, 5)));
        assertEquals(new SimpleTime(7, 5), morning);
        assertEquals(new SimpleTime(7, 5).hashCode(), morning.hashCode());
        // Swapping hours and minutes gives a different time.
        assertNotEquals(new SimpleTime(5, 7), morning);
    }

    @Test
    public void formatsIn24And12Hours() {
        // The 24-hour form zero-pads the hour; the 12-hour form does not.
        assertEquals("07:05", new SimpleTime(7, 5).asFormattedString(true));
        assertEquals("7:05 AM", new SimpleTime(7, 5).asFormattedString(false));
        // Midnight reads 12 AM, 12:30 reads PM, and 23:59 becomes 11:59 PM.
        assertEquals("12:00 AM", new SimpleTime(0, 0).asFormattedString(false));
        assertEquals("12:30 PM", new SimpleTime(12, 30).asFormattedString(false));
        assertEquals("11:59 PM", new SimpleTime(23, 59).asFormattedString(false));
    }
}
