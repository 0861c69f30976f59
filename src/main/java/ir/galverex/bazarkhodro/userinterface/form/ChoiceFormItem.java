/*
 * Base for enum-valued form rows drawn as radio buttons inside a plain LinearLayout. bind builds
 * one button per option and labels it from the string array by ordinal. A tap goes through
 * setState, which stores the option, re-checks the buttons through showText and notifies. The
 * buttons share no RadioGroup, so showText alone keeps exactly one of them checked.
 */
package ir.galverex.bazarkhodro.userinterface.form;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import ir.galverex.bazarkhodro.R;

/**
 * A row of radio buttons, one per constant of E, labelled from a string array in the same order.
 * Tapping another button changes the state and calls the listener's onChange.
 */
abstract class ChoiceFormItem<E extends Enum<E>> extends FormField {

    private final E[] options;
    private final int labels;
    private E state;

    ChoiceFormItem(String name, String text, E[] options, int labels) {
        super(name, text, FieldType.TEXT, false);
        this.options = options;
        this.labels = labels;
        // The first option is the default, so options must not be empty.
        this.state = options[0];
    }

    /** Sets the state; with notify, a change calls the listener's onChange. */
    public FormField setState(E state, boolean notify) {
        boolean changed = this.state != state;
        this.state = state;
        if (valueView != null) showText();
        if (notify && changed) notifyChange();
        return this;
    }

    public E getState() {
        return state;
    }

    @Override
    protected int getLayout() {
        return R.layout.form_choice_item;
    }

    @Override
    protected void bind(View row) {
        LinearLayout group = (LinearLayout) row.findViewById(R.id.form_field_choices);
        String[] titles = row.getResources().getStringArray(labels);
        for (final E option : options) {
            RadioButton button = new RadioButton(row.getContext());
            button.setText(titles[option.ordinal()]);
            // Keeps the button from restoring its own checked state, so the state field stays the
            // one source that showText displays.
            button.setSaveEnabled(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setState(option, true);
                }
            });
            group.addView(button);
        }
        if (gravity != -1) group.setGravity(gravity);
        valueView = group;
        showText();
    }

    /** Checks the button of the current state only. */
    @Override
    protected void showText() {
        LinearLayout group = (LinearLayout) valueView;
        // Child i is taken to be the option with ordinal i. This holds because subclasses pass
        // E.values() in declared order; e.g. state AGHSATI (ordinal 1) checks only the second
        // button.
        for (int i = 0; i < group.getChildCount(); i++) {
            ((RadioButton) group.getChildAt(i)).setChecked(i == state.ordinal());
        }
    }
}
