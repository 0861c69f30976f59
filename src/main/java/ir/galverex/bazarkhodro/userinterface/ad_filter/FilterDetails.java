/*
 * Holds the filter form's on-screen state as a plain serializable object with public fields and no
 * logic. Every field is null until set. Each picker's position sits beside its shown text, so the
 * form can be redrawn without looking names up again.
 */
package ir.galverex.bazarkhodro.userinterface.ad_filter;

import ir.galverex.bazarkhodro.userinterface.form.CheckFormItem.CheckState;
import ir.galverex.bazarkhodro.userinterface.form.PlateFormItem.PlateType;
import ir.galverex.bazarkhodro.userinterface.form.SwitchFormItem.UsageType;

import java.io.Serializable;

/**
 * The filter form as the user left it, to fill it again: each picker's position (*Value) and
 * shown name (*Name), the switches, and the typed ranges.
 */
public class FilterDetails implements Serializable
{
    public String cityName;
    public String cityValue;
    public String subCityName;
    public String subCityValue;
    /**
     * CheckState and the other enum fields serialize by name; any new field must also be
     * Serializable, or writing this object fails.
     */
    public CheckState hasImage;
    public CheckState installment;
    public String brandName;
    public String brandValue;
    public String modelName;
    public String modelValue;
    public String fromYearName;
    public String fromYearValue;
    public String toYearName;
    public String toYearValue;
    public String priceFrom;
    public String priceTo;
    public UsageType usageType;
    public String usageFrom;
    public String usageTo;
    public String chassisName;
    public String chassisValue;
    public String gearboxName;
    public String gearboxValue;
    public String fuelName;
    public String fuelValue;
    public PlateType plateType;
    public String bodyStatusName;
    public String bodyStatusValue;
    public String bodyColorName;
    public String bodyColorValue;
}
