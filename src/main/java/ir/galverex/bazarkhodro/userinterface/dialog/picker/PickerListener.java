/*
 * Callback through which a picker hands back the position the user tapped.
 */
package ir.galverex.bazarkhodro.userinterface.dialog.picker;

/**
 * A row picked in a PickerDialog: primary is its position; secondary is -1 (the list has one level).
 */
public interface PickerListener
{
    void onPicked(int primary, int secondary);
}
