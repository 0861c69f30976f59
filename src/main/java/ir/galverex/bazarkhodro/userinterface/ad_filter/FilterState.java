/*
 * Holds the filter sent with requests as a serializable object with public fields. String ids and
 * bounds start as "" and the enums as null, so a new instance already asks for everything. clear()
 * returns it to that state without touching isDefault.
 */
package ir.galverex.bazarkhodro.userinterface.ad_filter;

import ir.galverex.bazarkhodro.userinterface.form.PlateFormItem.PlateType;
import ir.galverex.bazarkhodro.userinterface.form.SwitchFormItem.UsageType;

import java.io.Serializable;

/**
 * The filter the ads list is loaded with: ids and bounds as the server takes them ("" = any).
 * isDefault is true while the user has changed nothing.
 */
public class FilterState implements Serializable
{
    public boolean isDefault;
    public String cityId = "";
    public String subCityId = "";
    public boolean hasImage;
    public boolean installment;
    public String brandId = "";
    public String modelId = "";
    public String fromYear = "";
    public String toYear = "";
    public String priceFrom = "";
    public String priceTo = "";
    /**
     * Null, as in a new object or after clear(), is the unset value here; the same holds for
     * plateType.
     */
    public UsageType usageType;
    public String usageFrom = "";
    public String usageTo = "";
    public String chassisId = "";
    public String gearboxId = "";
    public String fuelId = "";
    public PlateType plateType;
    public String bodyStatusId = "";
    public String bodyColorId = "";

    /** Back to "any" for every value; isDefault is kept. */
    public void clear()
    {
        cityId = subCityId = brandId = modelId = fromYear = toYear = priceFrom = priceTo = "";
        usageFrom = usageTo = chassisId = gearboxId = fuelId = bodyStatusId = bodyColorId = "";
        // The booleans go back to false, the same as in a new object.
        hasImage = installment = false;
        usageType = null;
        plateType = null;
    }
}
