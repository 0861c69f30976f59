/*
 * Extends Ad with what the edit form needs: for each chosen option its server id beside its
 * display name, plus every image url instead of only the first. AdDetailsFetchTask.readDetails
 * fills it by first running readAd on the same JSON, so inherited fields and the name fields here
 * hold the same values, e.g. getBrand and getBrandName both come from the "brand" key. The id
 * fields come from keys ending in "Id".
 */
package ir.galverex.bazarkhodro.model;

import java.util.ArrayList;

/**
 * The full ad the details request returns: ids of every chosen option (for the edit form)
 * beside their names, and the image urls.
 */
public class AdDetails extends Ad
{
    private String brandId;
    private String brandName;
    private String modelId;
    private String modelName;
    /**
     * There is no matching year id, so the year is kept only as its name.
     */
    private String yearName;
    private String cityId;
    private String cityName;
    private String subCityId;
    private String subCityName;
    /**
     * Filled from the "mileage" key, the same value getMileage returns.
     */
    private String usageValue;
    private String gearboxId;
    private String gearboxName;
    private String fuelId;
    private String fuelName;
    private String bodyStatusId;
    private String bodyStatusName;
    private String bodyColorId;
    private String bodyColorName;
    private String innerColorId;
    private String innerColorName;

    /**
     * Starts empty, so getImageCount is 0 and getImageUrl throws until setImageUrls runs;
     * Ad.getImage holds only the first of these urls, or "" when there are none.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();

    /**
     * Counts urls, unlike AdCategory.getImageCount, which is a level's allowed number of images.
     */
    public int getImageCount()
    {
        return imageUrls.size();
    }

    public String getImageUrl(int index)
    {
        return imageUrls.get(index);
    }

    public void setImageUrls(ArrayList<String> imageUrls)
    {
        // Keeps the caller's list, not a copy, so later changes to it show here.
        this.imageUrls = imageUrls;
    }

    public String getBrandId()
    {
        return brandId;
    }

    public void setBrandId(String brandId)
    {
        this.brandId = brandId;
    }

    public String getBrandName()
    {
        return brandName;
    }

    public void setBrandName(String brandName)
    {
        this.brandName = brandName;
    }

    public String getModelId()
    {
        return modelId;
    }

    public void setModelId(String modelId)
    {
        this.modelId = modelId;
    }

    public String getModelName()
    {
        return modelName;
    }

    public void setModelName(String modelName)
    {
        this.modelName = modelName;
    }

    public String getYearName()
    {
        return yearName;
    }

    public void setYearName(String yearName)
    {
        this.yearName = yearName;
    }

    public String getCityId()
    {
        return cityId;
    }

    public void setCityId(String cityId)
    {
        this.cityId = cityId;
    }

    public String getCityName()
    {
        return cityName;
    }

    public void setCityName(String cityName)
    {
        this.cityName = cityName;
    }

    public String getSubCityId()
    {
        return subCityId;
    }

    public void setSubCityId(String subCityId)
    {
        this.subCityId = subCityId;
    }

    public String getSubCityName()
    {
        return subCityName;
    }

    public void setSubCityName(String subCityName)
    {
        this.subCityName = subCityName;
    }

    public String getUsageValue()
    {
        return usageValue;
    }

    public void setUsageValue(String usageValue)
    {
        this.usageValue = usageValue;
    }

    public String getGearboxId()
    {
        return gearboxId;
    }

    public void setGearboxId(String gearboxId)
    {
        this.gearboxId = gearboxId;
    }

    public String getGearboxName()
    {
        return gearboxName;
    }

    public void setGearboxName(String gearboxName)
    {
        this.gearboxName = gearboxName;
    }

    public String getFuelId()
    {
        return fuelId;
    }

    public void setFuelId(String fuelId)
    {
        this.fuelId = fuelId;
    }

    public String getFuelName()
    {
        return fuelName;
    }

    public void setFuelName(String fuelName)
    {
        this.fuelName = fuelName;
    }

    public String getBodyStatusId()
    {
        return bodyStatusId;
    }

    public void setBodyStatusId(String bodyStatusId)
    {
        this.bodyStatusId = bodyStatusId;
    }

    public String getBodyStatusName()
    {
        return bodyStatusName;
    }

    public void setBodyStatusName(String bodyStatusName)
    {
        this.bodyStatusName = bodyStatusName;
    }

    public String getBodyColorId()
    {
        return bodyColorId;
    }

    public void setBodyColorId(String bodyColorId)
    {
        this.bodyColorId = bodyColorId;
    }

    public String getBodyColorName()
    {
        return bodyColorName;
    }

    public void setBodyColorName(String bodyColorName)
    {
        this.bodyColorName = bodyColorName;
    }

    public String getInnerColorId()
    {
        return innerColorId;
    }

    public void setInnerColorId(String innerColorId)
    {
        this.innerColorId = innerColorId;
    }

    public String getInnerColorName()
    {
        return innerColorName;
    }

    public void setInnerColorName(String innerColorName)
    {
        this.innerColorName = innerColorName;
    }

}
