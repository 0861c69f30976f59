/*
 * Describes one user level, built by AdDetailsFetchTask.read from each element of the USER_LEVELS
 * response. The counts are read with getInt, so a missing or non-numeric count fails the whole
 * list. The features are text lines in the server's order, reached through getFeatureCount and
 * getFeature.
 */
package ir.galverex.bazarkhodro.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A user level (the upgrade-user screen's list): price, ads allowed, their type and days, alerts, features.
 */
public class ExtraItem implements Serializable
{
    private String id;
    private String title;
    private String price;
    private int adLimit;
    /**
     * Kept as the server's string; nothing in this class interprets it.
     */
    private String adType;
    private int adDays;
    private int alertRequestCount;

    /**
     * Empty until setFeatures, which stores the given list itself; a null list passed there makes
     * getFeatureCount throw.
     */
    private ArrayList<String> features = new ArrayList<>();

    public int getFeatureCount()
    {
        return features.size();
    }

    public String getFeature(int index)
    {
        return features.get(index);
    }

    public void setFeatures(ArrayList<String> features)
    {
        this.features = features;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getPrice()
    {
        return price;
    }

    public void setPrice(String price)
    {
        this.price = price;
    }

    public int getAdLimit()
    {
        return adLimit;
    }

    public void setAdLimit(int adLimit)
    {
        this.adLimit = adLimit;
    }

    public String getAdType()
    {
        return adType;
    }

    public void setAdType(String adType)
    {
        this.adType = adType;
    }

    public int getAdDays()
    {
        return adDays;
    }

    public void setAdDays(int adDays)
    {
        this.adDays = adDays;
    }

    public int getAlertRequestCount()
    {
        return alertRequestCount;
    }

    public void setAlertRequestCount(int alertRequestCount)
    {
        this.alertRequestCount = alertRequestCount;
    }

}
