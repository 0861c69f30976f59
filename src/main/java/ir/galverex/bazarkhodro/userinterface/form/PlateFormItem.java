/*
 * Radio-button row for choosing a plate type. form_plate_types supplies one label per PlateType,
 * matched by ordinal, so that array must keep this order.
 */
package ir.galverex.bazarkhodro.userinterface.form;

import ir.galverex.bazarkhodro.R;

/** The plate type: national (MELLI), free zone or temporary transit. */
public class PlateFormItem extends ChoiceFormItem<PlateFormItem.PlateType> {

    /** Sent as ordinal + 1, so the order matters. */
    public enum PlateType {
        MELLI,
        MANTAGHE_AZAD,
        GOZAR_MOVAGHAT
    }

    public PlateFormItem(String name, String text) {
        super(name, text, PlateType.values(), R.array.form_plate_types);
    }
}
