/*
 * A form row holding a yes/no check box. Its state is kept in the field and copied into the box
 * once the row is drawn.
 */
package ir.galverex.bazarkhodro.userinterface.form;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import ir.galverex.bazarkhodro.R;

/** A check box labelled with the field's name; its state is YES or NO. */
public class CheckFormItem extends FormField {

    public enum CheckState {
        NO,
        YES
    }

    private CheckState state = CheckState.NO;

    public CheckFormItem(String name, String text) {
        super(name, text, FieldType.TEXT, false);
    }

    /** Sets the state; with notify, a change calls the listener's onChange. */
    public FormField setState(CheckState state, boolean notify) {
        boolean changed = this.state != state;
        this.state = state;
        // Before render, valueView is null and only the field changes; bind shows the state later.
        // Calling setChecked from code does not fire the box's click listener, so this cannot
        // loop.
        if (valueView != null) ((CheckBox) valueView).setChecked(state == CheckState.YES);
        if (notify && changed) notifyChange();
        return this;
    }

    public CheckState getState() {
        return state;
    }

    @Override
    protected int getLayout() {
        return R.layout.form_check_item;
    }

    @Override
    protected void bind(View row) {
        final CheckBox check = (CheckBox) row.findViewById(R.id.form_field_check);
        check.setText(name);
        check.setChecked(state == CheckState.YES);
        if (gravity != -1) ((LinearLayout) row).setGravity(gravity);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time the click arrives, the box has already toggled, so isChecked gives
                // the new state. setState then notifies only if that state differs.
                setState(check.isChecked() ? CheckState.YES : CheckState.NO, true);
            }
        });
        valueView = check;
    }
}
