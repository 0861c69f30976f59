/*
 * Describes one ad level offered for purchase, built by AdDetailsFetchTask.read from the AD_LEVELS
 * response, one object per array element. The features are the level's text lines, reached through
 * getFeatureCount and getFeature rather than through the list itself.
 */
package ir.galverex.bazarkhodro.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An ad level (the upgrade-ad screen's list): price, days shown, images, daily refreshes, features.
 */
public class AdCategory implements Serializable
{
    private String id;
    private String title;
    /**
     * The server's price string, not a number.
     */
    private String price;
    private int days;
    private int imageCount;
    private int dailyRefreshCount;

    /**
     * Starts empty, so getFeatureCount is 0 before setFeatures; setFeatures then keeps the given
     * list itself, not a copy.
     */
    private ArrayList<String> features = new ArrayList<>();

    public int getFeatureCount()
    {
        return features.size();
    }

    public String getFeature(int index)
    {
        // Throws IndexOutOfBoundsException outside 0 to getFeatureCount() - 1.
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

    public int getDays()
    {
        return days;
    }

    public void setDays(int days)
    {
        this.days = days;
    }

    public int getImageCount()
    {
        return imageCount;
    }

    public void setImageCount(int imageCount)
    {
        this.imageCount = imageCount;
    }

    public int getDailyRefreshCount()
    {
        return dailyRefreshCount;
    }

    public void setDailyRefreshCount(int dailyRefreshCount)
    {
        this.dailyRefreshCount = dailyRefreshCount;
    }

}
