/*
 * Holds one ad as the list and details screens use it, filled field by field by
 * AdDetailsFetchTask.readAd from the server's JSON, where each field takes the JSON key of the
 * same name. All values are plain strings except status, remainingDays, editable and usageType, so
 * prices, years and counts arrive as the server's text and are never parsed here. Being
 * Serializable, an Ad with its UsageType enum can be put whole into an Intent or Bundle. AdDetails
 * extends it with option ids and the full image list for the edit form.
 */
package ir.galverex.bazarkhodro.model;

import ir.galverex.bazarkhodro.userinterface.form.SwitchFormItem;

import java.io.Serializable;

/**
 * An ad as the ads list and the details screen show it (the server's list item).
 * The detail getters live here too, since the details screen reads them on a field of type Ad.
 */
public class Ad implements Serializable
{
    private String id;
    private String price;
    private String city;
    private String subCity;
    private String description;
    private String link;
    private String brand;
    private String model;
    private String year;
    /**
     * Set from the server's usageCode by its index in AdDetailsFetchTask.USAGE_CODES, e.g.
     * "secondHand" gives the second constant; a code that is none of those gives null.
     */
    private SwitchFormItem.UsageType usageType;
    private String bodyColor;
    private String bodyStatus;
    private int status;    // 3: no upgrade button on the details screen
    private String contact;
    private String date;
    /**
     * Kept as received text, as are price, year and mileage; nothing in this class does arithmetic
     * on them.
     */
    private String visitCount;
    private String mileage;
    private String gearbox;
    private String fuel;
    private String innerColor;
    private String phone;
    /**
     * Read from the JSON boolean "editable"; false until set.
     */
    private boolean editable;
    /**
     * Read with getInt, so a missing or non-integer value fails the whole request rather than
     * leaving a default.
     */
    private int remainingDays;
    /**
     * An ad whose images array is empty gets an empty string here, never null; the other images
     * are kept only in AdDetails.
     */
    private String image;    // first image, shown in the list row

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getPrice()
    {
        return price;
    }

    public void setPrice(String price)
    {
        this.price = price;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public String getSubCity()
    {
        return subCity;
    }

    public void setSubCity(String subCity)
    {
        this.subCity = subCity;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getLink()
    {
        return link;
    }

    public void setLink(String link)
    {
        this.link = link;
    }

    public String getBrand()
    {
        return brand;
    }

    public void setBrand(String brand)
    {
        this.brand = brand;
    }

    public String getModel()
    {
        return model;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public String getYear()
    {
        return year;
    }

    public void setYear(String year)
    {
        this.year = year;
    }

    public SwitchFormItem.UsageType getUsageType()
    {
        return usageType;
    }

    /**
     * Accepts null, which getUsageType then returns as it is.
     */
    public void setUsageType(SwitchFormItem.UsageType usageType)
    {
        this.usageType = usageType;
    }

    public String getBodyColor()
    {
        return bodyColor;
    }

    public void setBodyColor(String bodyColor)
    {
        this.bodyColor = bodyColor;
    }

    public String getBodyStatus()
    {
        return bodyStatus;
    }

    public void setBodyStatus(String bodyStatus)
    {
        this.bodyStatus = bodyStatus;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getContact()
    {
        return contact;
    }

    public void setContact(String contact)
    {
        this.contact = contact;
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public String getVisitCount()
    {
        return visitCount;
    }

    public void setVisitCount(String visitCount)
    {
        this.visitCount = visitCount;
    }

    public String getMileage()
    {
        return mileage;
    }

    public void setMileage(String mileage)
    {
        this.mileage = mileage;
    }

    public String getGearbox()
    {
        return gearbox;
    }

    public void setGearbox(String gearbox)
    {
        this.gearbox = gearbox;
    }

    public String getFuel()
    {
        return fuel;
    }

    public void setFuel(String fuel)
    {
        this.fuel = fuel;
    }

    public String getInnerColor()
    {
        return innerColor;
    }

    public void setInnerColor(String innerColor)
    {
        this.innerColor = innerColor;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    public int getRemainingDays()
    {
        return remainingDays;
    }

    public void setRemainingDays(int remainingDays)
    {
        this.remainingDays = remainingDays;
    }

    public String getImage()
    {
        return image;
    }

    public void setImage(String image)
    {
        this.image = image;
    }

}
