/*
 * Immutable pair of optional start and end dates with value equality; an absent bound is an empty
 * Optional, never null.
 */
package com.calravik.retail.android.internal.b;

import com.calravik.retail.android.internal.util.Optional;

import java.util.Date;

public final class Timespan
{

    private final Optional<Date> startDate;
    private final Optional<Date> endDate;

    public Timespan(final Optional<Date> startDate, final Optional<Date> endDate)
    {
        // Rejects null for either bound, so equals and hashCode can call methods on both fields
        // without null checks.
        if (endDate == null || startDate == null)
        {
            throw new NullPointerException();
        }
        this.startDate = startDate;
        this.endDate = endDate;
    }


    public final Optional<Date> getEndDate()
    {
        return endDate;
    }

    public final Optional<Date> getStartDate()
    {
        return startDate;
    }

    @Override
    public final boolean equals(final Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (other == null)
        {
            return false;
        }
        // The class is final, so this is the same as an instanceof test.
        if (getClass() != other.getClass())
        {
            return false;
        }
        final Timespan that = (Timespan) other;
        return this.endDate.equals(that.endDate) && this.startDate.equals(that.startDate);
    }

    @Override
    public final int hashCode()
    {
        // Combines start then end, so swapping the two dates usually changes the hash, in line
        // with equals, which compares each bound only with its counterpart.
        return 31 * startDate.hashCode() + endDate.hashCode();
    }

    @Override
    public final String toString()
    {
        return "Timespan{" +
                "startDate=" + startDate +
                ", endDate=" + endDate +
                '}';
    }
}
