/*
 * Radio-button row for choosing the price type, labelled from form_price_types by ordinal.
 */
package ir.galverex.bazarkhodro.userinterface.form;

import ir.galverex.bazarkhodro.R;

/** Cash (NAGHDI) or instalment (AGHSATI) price. */
public class PriceTypeField extends ChoiceFormItem<PriceTypeField.PriceType> {

    public enum PriceType {
        NAGHDI,
        AGHSATI
    }

    public PriceTypeField(String name, String text) {
        super(name, text, PriceType.values(), R.array.form_price_types);
    }

    /**
     * This overloads rather than overrides FormField.setValue(String), so the separate string
     * value and getValue are left untouched.
     */
    public FormField setValue(PriceType type, boolean notify) {
        return setState(type, notify);
    }

    public PriceType getPriceType() {
        return getState();
    }
}
