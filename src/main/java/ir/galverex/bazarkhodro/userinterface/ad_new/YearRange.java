/*
 * A City subtype carrying two year bounds fixed at construction; neither bound is checked, so
 * start may exceed end.
 */
package ir.galverex.bazarkhodro.userinterface.ad_new;

import ir.galverex.bazarkhodro.model.City;

/**
 * A model of a brand (id and title) with the range of years it was made in.
 */
public class YearRange extends City
{
    private final int start;
    private final int end;

    public YearRange(String id, int start, int end)
    {
        super(id);
        this.start = start;
        this.end = end;
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }
}
