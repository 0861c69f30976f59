/*
 * Radio-button row for choosing the car's usage. Its buttons are labelled from form_usage_types by
 * ordinal, while each constant also carries its own title for toString.
 */
package ir.galverex.bazarkhodro.userinterface.form;

import ir.galverex.bazarkhodro.R;

/** The car's usage: zero-kilometre, used (KARKARDE) or a draft (havaleh). */
public class SwitchFormItem extends ChoiceFormItem<SwitchFormItem.UsageType> {

    /** Order matters: the ordinal indexes {"firstHand", "secondHand", "draft"} when sent. */
    public enum UsageType {
        SEFR("صفر کیلومتر"),
        KARKARDE("کارکرده"),
        HAVALE("حواله");

        /**
         * Returned by toString, so printing a constant shows this title rather than the constant's
         * name.
         */
        private final String title;

        UsageType(String title) {
            this.title = title;
        }

        /** The title (as in form_usage_types), which the ad details' share text prints. */
        @Override
        public String toString() {
            return title;
        }
    }

    public SwitchFormItem(String name, String text) {
        super(name, text, UsageType.values(), R.array.form_usage_types);
    }
}
