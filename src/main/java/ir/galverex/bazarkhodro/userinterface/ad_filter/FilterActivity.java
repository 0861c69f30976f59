/*
 * Runs the advanced-search screen for vehicle ads: it builds a form from an incoming filter and
 * its display snapshot, fills pickers from lists loaded through CitiesTask, and keeps a live count
 * of matching ads in the action bar. Every list field stores a position in one loaded list, so
 * city, brand and model changes clear or reload the fields that depend on them. Each edit marks
 * the filter non-default and calls fetchAds, which rebuilds filterState through collectFilter in
 * lenient count mode and asks AdDetailsFetchTask for a count that animateCount steps toward. The
 * save button validates strictly, then returns the FilterState plus a FilterDetails snapshot under
 * the same extra names onCreate reads.
 */
package ir.galverex.bazarkhodro.userinterface.ad_filter;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.tasks.AdDetailsFetchTask;
import ir.galverex.bazarkhodro.tasks.CitiesTask;
import ir.galverex.bazarkhodro.tasks.SnackbarHelper;
import ir.galverex.bazarkhodro.model.Ad;
import ir.galverex.bazarkhodro.model.AdCategory;
import ir.galverex.bazarkhodro.model.AdDetails;
import ir.galverex.bazarkhodro.model.City;
import ir.galverex.bazarkhodro.model.ExtraItem;
import ir.galverex.bazarkhodro.model.NotificationItem;
import ir.galverex.bazarkhodro.tools.ActionBarHelper;
import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.tools.ViewUtils;
import ir.galverex.bazarkhodro.userinterface.ad_new.YearRange;
import ir.galverex.bazarkhodro.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkhodro.userinterface.dialog.picker.CityPickerDialog;
import ir.galverex.bazarkhodro.userinterface.dialog.picker.PickerListener;
import ir.galverex.bazarkhodro.userinterface.dialog.picker.PickerDialog.ListDialogBuilder;
import ir.galverex.bazarkhodro.userinterface.form.CheckFormItem;
import ir.galverex.bazarkhodro.userinterface.form.FormField;
import ir.galverex.bazarkhodro.userinterface.form.FormSection;
import ir.galverex.bazarkhodro.userinterface.form.PlateFormItem;
import ir.galverex.bazarkhodro.userinterface.form.PlateFormItem.PlateType;
import ir.galverex.bazarkhodro.userinterface.form.PriceSuffixFormatter;
import ir.galverex.bazarkhodro.userinterface.form.SwitchFormItem;
import ir.galverex.bazarkhodro.userinterface.form.SwitchFormItem.UsageType;
import ir.galverex.bazarkhodro.userinterface.form.TextField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Activity for choosing advanced search criterion
 * <p/>
 */
public class FilterActivity extends AppCompatActivity implements AdDetailsFetchTask.AdDetailsListener, CitiesTask.CitiesListener {

    // keys
    final String cityKey = "city";
    /**
     * These keys, like cityKey above, are each set on one form field with setKey. They are then
     * used with getField, removeField and indexOfField to find that field in its section, and as
     * the pendingLoads key for that field's picker load.
     */
    final String subCityKey = "subCity";
    final String hasImageKey = "hasImage";
    final String installmentKey = "aghsati";
    final String brandKey = "brand";
    final String modelKey = "model";
    final String fromYearKey = "fromYear";
    final String toYearKey = "toYear";
    final String usageTypeKey = "usageType";
    final String usageFromKey = "usageValueFrom";
    final String usageToKey = "usageValueTo";
    final String chassisKey = "chassisType";
    final String gearboxKey = "gearbox";
    final String fuelKey = "fuel";
    final String plateKey = "plateType";
    final String bodyStatusKey = "bodyStatus";
    final String bodyColorKey = "bodyColor";
    final String priceFromKey = "priceFrom";
    final String priceToKey = "priceTo";
    // progress dialog
    LoadingDialog progressDialog;
    // sections
    FormSection locationSection;
    /**
     * Each section renders into its own layout container and is rendered again whenever its set of
     * fields changes, for example when the sub-city or usage fields are added or removed.
     */
    FormSection modelSection;
    FormSection technicalSection;
    FormSection statusSection;
    FormSection priceSection;
    FormSection imageSection;
    // details
    FilterState filterState;
    // data
    ArrayList<City> cities;
    /**
     * onCitiesLoaded fills these lists by request type, and all of them hold City items, even
     * brands, models and option lists. A null list means it is not loaded yet, which showPicker
     * answers with a loading dialog and a load. subCities is set back to null whenever the city
     * changes.
     */
    ArrayList<City> subCities;
    ArrayList<City> brands;
    ArrayList<City> models;
    /**
     * years is never loaded through CitiesTask. loadYears builds it from the chosen model's
     * YearRange, and both year fields store positions in it.
     */
    ArrayList<City> years;
    ArrayList<City> chassisTypes;
    ArrayList<City> gearboxTypes;
    ArrayList<City> fuelTypes;
    ArrayList<City> bodyTypes;
    ArrayList<City> colors;
    /**
     * Maps a field key to true while a picker load for that field is in flight, so repeated taps
     * do not start duplicate loads. Background loads all share the empty key.
     */
    HashMap<String, Boolean> pendingLoads;
    // current count
    int selectedCount = -1;
    // the latest count animation; an older one stops when a newer one starts
    volatile int countAnimation;
    // sub city title
    String subCityLabel = "";
    /**
     * subCityLabel and subCityValue give refreshSubCity the text and position for a new sub-city
     * field. They come from the restored details and are blanked when a new city is picked.
     */
    String subCityValue = "";

    /**
     * Starts the list loads before the form exists, because buildForm and the pickers read those
     * lists. If the incoming filter already has a brand, the model list for that brand is
     * requested too. If it also has a model, the year list is rebuilt from the restored model
     * position so the year fields' positions can be resolved.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // pendingLoads must exist before the first loadList, which writes into it.
        pendingLoads = new HashMap<>();
        // Seven lists are requested with the empty key. A result with an empty key never closes a
        // loading dialog or opens a picker.
        loadList(CitiesTask.CitiesRequest.ALL, "", "");
        FilterDetails details = (FilterDetails)getIntent().getSerializableExtra("filterDetails");
        FilterState filter = (FilterState)getIntent().getSerializableExtra("filter");
        // brandId is the query for MODELS_YEARS, the same query the brand field's onChange sends
        // with the chosen brand's id.
        if (filter != null && !TextUtils.isEmpty(filter.brandId)) {
            loadList(CitiesTask.CitiesRequest.MODELS_YEARS, filter.brandId, "");
            if (!TextUtils.isEmpty(filter.modelId)) loadYears(details.modelValue);
        }
        // The form reads the same details. A null details builds an empty form marked as default.
        buildForm(details, filter);
        // The first count uses the filter exactly as received, so a count can show before the user
        // touches any field.
        fetchAds(filter);
    }

    /**
     * Asks only for a count (ADS_COUNT), and only when the network mode is not OFFLINE; otherwise
     * the shown count stays as it is. The result comes back through onCountReceived.
     */
    private void fetchAds(FilterState state) {
        if (NetworkUtils.getNetworkMode() != NetworkUtils.NetworkMode.OFFLINE) {
            AdDetailsFetchTask task = new AdDetailsFetchTask(this, AdDetailsFetchTask.AdListType.ADS_COUNT, NetworkUtils.NetworkMode.ONLINE, this);
            // A null state means the current form. It is collected into the shared filterState in
            // count mode, which returns true on every path, so the count request always gets a
            // filled state.
            if (state == null) {
                collectFilter(true);
                state = filterState;
            }
            task.setFilter(state);
            task.execute();
        }
    }

    // create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title is the filter label until the first count arrives (selectedCount is -1), then
        // the count followed by a suffix word. Locale.ENGLISH fixes how %d writes its digits
        // whatever the device locale is, before ViewUtils.toPersian gets the text. animateCount
        // calls invalidateOptionsMenu to run this again.
        ActionBarHelper.setup(this, selectedCount == -1 ? getString(R.string.buttons_filter) : ViewUtils.toPersian(String.format(Locale.ENGLISH, "%d آگهی", selectedCount)), false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Starts one list load and marks it pending under key. ALL only fans out, and it leaves out
     * SUB_CITIES and MODELS_YEARS because both need a parent id as query. Only cities and
     * sub-cities go to the server; the other lists are read through CitiesTask in offline mode.
     * Every result returns through onCitiesLoaded with the same key and request.
     */
    private void loadList(CitiesTask.CitiesRequest request, String query, String key) {
        if (request == CitiesTask.CitiesRequest.ALL) {
            loadList(CitiesTask.CitiesRequest.CITIES, "", key);
            loadList(CitiesTask.CitiesRequest.BRANDS, "", key);
            loadList(CitiesTask.CitiesRequest.CHASSIS_TYPES, "", key);
            loadList(CitiesTask.CitiesRequest.GEARBOX_TYPES, "", key);
            loadList(CitiesTask.CitiesRequest.FUEL_TYPES, "", key);
            loadList(CitiesTask.CitiesRequest.BODY_TYPES, "", key);
            loadList(CitiesTask.CitiesRequest.COLORS, "", key);
        } else {
            // Recorded before the online check; a request that returns early because the device is
            // offline is delivered as a failed load, which clears it again.
            pendingLoads.put(key, true);
            CitiesTask task;
            // City lists need a live connection. When the mode is not ONLINE, a snackbar is shown
            // and the failure is reported straight to onCitiesLoaded. That clears the pending flag
            // and, for a picker request, dismisses the loading dialog.
            if (request == CitiesTask.CitiesRequest.CITIES || request == CitiesTask.CitiesRequest.SUB_CITIES) {
                // from server
                if (NetworkUtils.getNetworkMode() != NetworkUtils.NetworkMode.ONLINE) {
                    SnackbarHelper.show((CoordinatorLayout)findViewById(R.id.coordinateLayout), getString(R.string.messages_not_connected), SnackbarHelper.MessageType.BAD, null);
                    onCitiesLoaded(key, request, NetworkUtils.ResultCode.FAIL, null);
                    return;
                }
                // An empty query runs the task with no arguments; otherwise the query, a city id
                // for sub-cities, is passed to execute.
                task = new CitiesTask(this, request, NetworkUtils.NetworkMode.ONLINE, this);
                task.setKey(key);
                if (TextUtils.isEmpty(query))
                    task.execute();
                else
                    task.execute(query);
            } else {
                // Non-city lists are read in offline mode with load(query). The query is the brand
                // id for MODELS_YEARS and empty for the rest.
                task = new CitiesTask(this, request, NetworkUtils.NetworkMode.OFFLINE, this);
                task.setKey(key);
                task.load(query);
            }
        }
    }

    /**
     * Every load result comes here. Successful lists are stored by request type, and a failed load
     * leaves the previous list in place. If a picker is waiting behind the loading dialog, it is
     * dismissed and, after a successful load, that picker reopened with the new list. Background
     * loads use an empty key, so a sub-city result from one only rebuilds the sub-city field.
     */
    @Override
    public void onCitiesLoaded(String key, CitiesTask.CitiesRequest request, NetworkUtils.ResultCode result, ArrayList<City> items) {
        // The flag is cleared first, for success and failure alike, so a later showPicker for this
        // key may request the list again.
        pendingLoads.put(key, false);
        if (result == NetworkUtils.ResultCode.SUCCESS) {
            switch (request) {
                case CITIES:
                    cities = items;
                    break;
                case SUB_CITIES:
                    subCities = items;
                    break;
                case BRANDS:
                    brands = items;
                    break;
                case MODELS_YEARS:
                    models = items;
                    break;
                case CHASSIS_TYPES:
                    chassisTypes = items;
                    break;
                case GEARBOX_TYPES:
                    gearboxTypes = items;
                    break;
                case FUEL_TYPES:
                    fuelTypes = items;
                    break;
                case BODY_TYPES:
                    bodyTypes = items;
                    break;
                case COLORS:
                    colors = items;
                    break;
            }
        }
        // Only a picker-driven load, one with a non-empty key, closes the dialog. The picker is
        // reopened with isSecond false, so it is always the first-level picker for that request
        // type.
        if (progressDialog != null && !TextUtils.isEmpty(key)) {
            ViewUtils.dismissDialog(progressDialog);
            progressDialog = null;
            if (result == NetworkUtils.ResultCode.SUCCESS)
                showPicker(request, false, key, "");
        } else if (request == CitiesTask.CitiesRequest.SUB_CITIES) {
            refreshSubCity();
        }
    }

    // -- picker

    private void showPicker(CitiesTask.CitiesRequest request, boolean isSecond, final String key, String query) {
        // Picks the title, list and owning section from the request. It then either starts loading
        // the list or opens a dialog whose choice selectItem writes into the field named by key.
        // isSecond picks the inner-color title for colors, and the local year list instead of
        // models for MODELS_YEARS. query is used only when the list must be loaded.
        String title;
        // pickerType stays 1 for brands, models, cities and sub-cities, which open
        // CityPickerDialog. It is set to 0 for chassis, gearbox, fuel, body status, colors and
        // years, which open the list dialog with a preselected position.
        int pickerType = 1;
        final ArrayList<City> items;
        FormSection sec = null;
        switch (request) {
            case BODY_TYPES:
                title = getString(R.string.dialog_title_select_body_status);
                items = bodyTypes;
                sec = statusSection;
                pickerType = 0;
                break;
            case BRANDS:
                title = getString(R.string.dialog_title_select_brand);
                items = brands;
                sec = modelSection;
                break;
            case CHASSIS_TYPES:
                title = getString(R.string.dialog_title_select_chassis);
                items = chassisTypes;
                sec = technicalSection;
                pickerType = 0;
                break;
            case COLORS:
                title = isSecond ? getString(R.string.dialog_title_select_inner_color) : getString(R.string.dialog_title_select_body_color);
                items = colors;
                sec = statusSection;
                pickerType = 0;
                break;
            case CITIES:
                title = getString(R.string.dialog_title_select_city);
                items = cities;
                sec = locationSection;
                break;
            case SUB_CITIES:
                title = getString(R.string.dialog_title_select_sub_city);
                items = subCities;
                sec = locationSection;
                break;
            case FUEL_TYPES:
                title = getString(R.string.dialog_title_select_fuel);
                items = fuelTypes;
                sec = technicalSection;
                pickerType = 0;
                break;
            case GEARBOX_TYPES:
                title = getString(R.string.dialog_title_select_gearbox);
                items = gearboxTypes;
                sec = technicalSection;
                pickerType = 0;
                break;
            case MODELS_YEARS:
                if (isSecond) {
                    title = getString(R.string.dialog_title_select_year);
                    items = years;
                    pickerType = 0;
                } else {
                    title = getString(R.string.dialog_title_select_model);
                    items = models;
                }
                sec = modelSection;
                break;
            default:
                items = null;
                title = "";
        }
        // items is null until its list loads. For year pickers it stays null until a model has
        // been picked and loadYears has run.
        if (items == null) {
            // not ready - loading indicator
            if ((progressDialog == null || !progressDialog.isShowing()) && !isFinishing()) {
                progressDialog = new LoadingDialog(this);
                progressDialog.setCancelable(false);
                try {
                    progressDialog.show();
                } catch (Exception ignored) {
                }
            }
            // A load starts unless one for this key is still marked pending. Its result reaches
            // onCitiesLoaded, which dismisses the dialog and calls showPicker again.
            if (!pendingLoads.containsKey(key) || !pendingLoads.get(key))
                loadList(request, query, key);
            return;
        }
        // Every caller in this class passes a non-empty key, so pickerType alone decides which
        // dialog opens.
        if (pickerType != 0 && !TextUtils.isEmpty(key)) {
            // item chooser dialog
            final FormSection section = sec;
            // The chooser reports a position in items, and selectItem writes it into the section's
            // field for key.
            CityPickerDialog dialog = new CityPickerDialog(this, title, new CityPickerDialog.ChoiceListener() {
                @Override
                public void onChoice(int index) {
                    selectItem(section.getField(key), items, index, true);
                }
            });
            dialog.setItems(items);
            // show dialog
            try {
                dialog.show();
            } catch (Exception ignored) {
            }
        } else {
            // select item
            String value = sec.getField(key).getValue();
            // The field's value is a list position, so it also serves as the preselected index. A
            // non-numeric value or a dialog error ends in the catch, and then no dialog appears.
            try {
                final FormSection section = sec;
                ListDialogBuilder builder = new ListDialogBuilder(getSupportFragmentManager(), title).setListener(new PickerListener() {
                    @Override
                    public void onPicked(int primary, int secondary) {
                        selectItem(section.getField(key), items, primary, true);
                    }
                });
                int selected = 0;
                // With nothing chosen, year pickers start on the last year of the range and the
                // other pickers on the first item. Example: a range of 1390 to 1395 has six items,
                // so selected is 5 and the list opens at 1395.
                if (TextUtils.isEmpty(value)) {
                    if (request == CitiesTask.CitiesRequest.MODELS_YEARS && isSecond) {
                        selected = items.size() - 1;
                    }
                } else {
                    selected = Integer.valueOf(value);
                }
                builder.setSelectedIndex(selected).setItems(items).build().show();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Stores the list position as the field value and the item's title as its text, and ignores
     * positions outside the list. notify is passed on to setText unchanged, and both dialogs pass
     * true. The value is only a position, so it means something only against the same list, which
     * is why parent changes clear dependent fields.
     */
    private void selectItem(FormField field, ArrayList<City> list, int index, boolean notify) {
        if (index >= 0 && index < list.size()) {
            field.setValue(String.valueOf(index));
            field.setText(ViewUtils.toPersian(list.get(index).getTitle()), notify);
        }
    }

    /**
     * modelPosition is a position in models, and that entry must be a YearRange, otherwise the cast fails.
     * Every year between getStart and getEnd, inclusive, becomes one item whose name is the year and
     * whose id is always "0". For example, a range of 1390 to 1395 gives six items. Only getTitle
     * is ever read from these items.
     */
    private void loadYears(String modelPosition) {
        YearRange range = (YearRange) models.get(Integer.valueOf(modelPosition));
        years = new ArrayList<>();
        int from = range.getStart();
        int to = range.getEnd();
        for (int i = from; i <= to; i++) {
            City item = new City("0");
            item.setTitle(String.valueOf(i));
            years.add(item);
        }
    }

    // -- form

    private void buildForm(FilterDetails details, FilterState filter) {
        // A fresh filterState is created here. It starts as default only when no details were
        // passed, and every onChange below sets isDefault to false. List fields take their text
        // from the details' names and their value from the details' positions, so both must come
        // from the same snapshot.
        filterState = new FilterState();
        if (details == null) {
            filterState.isDefault = true;
        }
        // location section
        locationSection = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        locationSection.setTitle(getString(R.string.headers_vehicle_shortcut));
        // model section
        modelSection = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        modelSection.setTitle(getString(R.string.headers_vehicle_model));
        // technical section
        technicalSection = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        technicalSection.setTitle(getString(R.string.headers_vehicle_technical));
        // status section
        statusSection = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        statusSection.setTitle(getString(R.string.headers_vehicle_status));
        // price section
        priceSection = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        priceSection.setTitle(getString(R.string.headers_vehicle_price));
        // image section
        imageSection = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        imageSection.setTitle(getString(R.string.headers_vehicle_images));
        //////////////////////////////////////////////////////////////////// fields
        // ------- location section
        // -city
        ArrayList<FormField> fields = new ArrayList<>();
        // The city field starts with the restored name as text and the restored position as value;
        // a click opens the city picker.
        FormField cityField = new FormField("شهر", details == null ? "" : details.cityName, FormField.FieldType.TEXT, true).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onClick(FormField field) {
                showPicker(CitiesTask.CitiesRequest.CITIES, false, cityKey, "");
            }

            @Override
            public void onChange(FormField field) {
                // A new city makes the old sub-city list and choice invalid. Both are cleared
                // before the count is refreshed, so the count request carries no sub-city.
                subCities = null;
                if (locationSection.getField(subCityKey) != null) {
                    locationSection.getField(subCityKey).setText("", false).setValue("");
                }
                filterState.isDefault = false;
                fetchAds(null);
                // Only a chosen city triggers a sub-city load, with the city's id as query and the
                // empty key. onCitiesLoaded therefore answers by rebuilding the field through
                // refreshSubCity instead of opening a picker. Because the label is blanked first,
                // the field appears only if the new list is non-empty.
                if (!TextUtils.isEmpty(field.getValue())) {
                    subCityValue = "";
                    subCityLabel = "";
                    loadList(CitiesTask.CitiesRequest.SUB_CITIES, cities.get(Integer.valueOf(field.getValue())).getId(), "");
                }
            }
        }).setValue(details == null ? "" : details.cityValue).setKey(cityKey);
        fields.add(cityField);
        // image
        fields.add(new CheckFormItem("فقط عکس دار", "").setState(details == null ? CheckFormItem.CheckState.NO : details.hasImage, false).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onClick(FormField field) {

            }

            @Override
            public void onChange(FormField field) {
                // Check items have no click action; only a change of state refreshes the count.
                filterState.isDefault = false;
                fetchAds(null);
            }
        }).setKey(hasImageKey));
        // installment
        fields.add(new CheckFormItem("اقساطی", "").setState(details == null ? CheckFormItem.CheckState.NO : details.installment, false).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onClick(FormField field) {

            }

            @Override
            public void onChange(FormField field) {
                filterState.isDefault = false;
                fetchAds(null);
            }
        }).setKey(installmentKey));
        // The sub-city field is not in this list. refreshSubCity inserts it at position 1, right
        // after the city field, when there is something to show.
        locationSection.setFields(fields);
        LinearLayout container = (LinearLayout)findViewById(R.id.activity_filter_info);
        locationSection.render(container, false, false);
        // add sub city
        if (details != null && !TextUtils.isEmpty(details.subCityName)) {
            subCityLabel = details.subCityName;
            subCityValue = details.subCityValue;
            refreshSubCity();
            if (filter != null && !TextUtils.isEmpty(filter.cityId))
                loadList(CitiesTask.CitiesRequest.SUB_CITIES, filter.cityId, "");
        } else if (filter != null && !TextUtils.isEmpty(filter.cityId)) {
            loadList(CitiesTask.CitiesRequest.SUB_CITIES, filter.cityId, "");
        }
        // ------- model section
        fields = new ArrayList<>();
        // brand
        FormField brandField = new FormField("برند", details == null ? "" : ViewUtils.toPersian(details.brandName), FormField.FieldType.TEXT, true).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onClick(FormField field) {
                showPicker(CitiesTask.CitiesRequest.BRANDS, false, brandKey, "");
            }

            @Override
            public void onChange(FormField field) {
                // Model and both years are positions under the old brand, so they are cleared
                // before the count is refreshed.
                modelSection.getField(modelKey).setText("", false).setValue("");
                modelSection.getField(fromYearKey).setText("", false).setValue("");
                modelSection.getField(toYearKey).setText("", false).setValue("");
                filterState.isDefault = false;
                fetchAds(null);
                // The brand's id, not its position, is the query for the model list, and the empty
                // key makes this a background load.
                if (!TextUtils.isEmpty(field.getValue())) {
                    loadList(CitiesTask.CitiesRequest.MODELS_YEARS, brands.get(Integer.valueOf(field.getValue())).getId(), "");
                }
            }
        }).setValue(details == null ? "" : details.brandValue).setKey(brandKey);
        fields.add(brandField);
        // model
        FormField modelField = new FormField("مدل", details == null ? "" : ViewUtils.toPersian(details.modelName), FormField.FieldType.TEXT, true).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onClick(FormField field) {
                // Models can be listed only for a chosen brand. Without one, a snackbar is shown
                // and no picker opens.
                String brandValue = modelSection.getField(brandKey).getValue();
                if (TextUtils.isEmpty(brandValue)) {
                    SnackbarHelper.show((CoordinatorLayout)findViewById(R.id.coordinateLayout), getString(R.string.messages_select_brand), SnackbarHelper.MessageType.BAD, null);
                    return;
                }
                showPicker(CitiesTask.CitiesRequest.MODELS_YEARS, false, modelKey, brandValue);
            }

            @Override
            public void onChange(FormField field) {
                // A new model makes both year positions invalid, and loadYears then rebuilds the
                // year list from this model's range.
                modelSection.getField(fromYearKey).setText("", false).setValue("");
                modelSection.getField(toYearKey).setText("", false).setValue("");
                filterState.isDefault = false;
                fetchAds(null);
                if (!TextUtils.isEmpty(field.getValue()))
                    loadYears(field.getValue());
            }
        }).setValue(details == null ? "" : details.modelValue).setKey(modelKey);
        fields.add(modelField);
        // year
        FormField fromYearField = new FormField("از سال", details == null ? "" : ViewUtils.toPersian(details.fromYearName), FormField.FieldType.TEXT, true).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onClick(FormField field) {
                // Years come from the chosen model, so neither year picker opens without one.
                String modelValue = modelSection.getField(modelKey).getValue();
                if (TextUtils.isEmpty(modelValue)) {
                    SnackbarHelper.show((CoordinatorLayout)findViewById(R.id.coordinateLayout), getString(R.string.messages_select_model), SnackbarHelper.MessageType.BAD, null);
                    return;
                }
                showPicker(CitiesTask.CitiesRequest.MODELS_YEARS, true, fromYearKey, modelValue);
            }

            @Override
            public void onChange(FormField field) {
                filterState.isDefault = false;
                fetchAds(null);
            }
        }).setValue(details == null ? "" : details.fromYearValue).setKey(fromYearKey);
        fields.add(fromYearField);
        // year
        FormField toYearField = new FormField("تا سال", details == null ? "" : ViewUtils.toPersian(details.toYearName), FormField.FieldType.TEXT, true).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onClick(FormField field) {
                String modelValue = modelSection.getField(modelKey).getValue();
                if (TextUtils.isEmpty(modelValue)) {
                    SnackbarHelper.show((CoordinatorLayout)findViewById(R.id.coordinateLayout), getString(R.string.messages_select_model), SnackbarHelper.MessageType.BAD, null);
                    return;
                }
                showPicker(CitiesTask.CitiesRequest.MODELS_YEARS, true, toYearKey, modelValue);
            }

            @Override
            public void onChange(FormField field) {
                filterState.isDefault = false;
                fetchAds(null);
            }
        }).setValue(details == null ? "" : details.toYearValue).setKey(toYearKey);
        fields.add(toYearField);
        modelSection.setFields(fields);
        container = (LinearLayout)findViewById(R.id.activity_filter_model);
        modelSection.render(container, false, false);
        // price section fields
        fields = new ArrayList<>();
        // from price
        fields.add(new TextField("قیمت از", details == null ? "" : details.priceFrom).setInputType(InputType.TYPE_CLASS_NUMBER).setSuffix("میلیون تومان").setFormatter(new PriceSuffixFormatter()).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onClick(FormField field) {

            }

            @Override
            public void onChange(FormField field) {
                filterState.isDefault = false;
                fetchAds(null);
            }
        }).setGravity(Gravity.LEFT).setKey(priceFromKey));
        // to price
        fields.add(new TextField("قیمت تا", details == null ? "" : details.priceTo).setInputType(InputType.TYPE_CLASS_NUMBER).setSuffix("میلیون تومان").setFormatter(new PriceSuffixFormatter()).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onClick(FormField field) {

            }

            @Override
            public void onChange(FormField field) {
                filterState.isDefault = false;
                fetchAds(null);
            }
        }).setGravity(Gravity.LEFT).setKey(priceToKey));
        // Both price fields hold typed text, not positions. collectFilter and collectDetails
        // remove commas from it, and collectFilter treats an empty field as no bound.
        priceSection.setFields(fields);
        container = (LinearLayout)findViewById(R.id.activity_filter_price);
        priceSection.render(container, false, false);
        // -technical section fields
        fields = new ArrayList<>();
        // usage
        fields.add(new SwitchFormItem("", "").setState(details == null ? UsageType.KARKARDE : details.usageType, false).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onClick(FormField field) {

            }

            @Override
            public void onChange(FormField field) {
                // Switching the usage type first removes both usage fields. For any type other
                // than KARKARDE they stay removed and the section is rendered again. For KARKARDE
                // they are added back with empty text. The count is refreshed in both cases.
                SwitchFormItem item = (SwitchFormItem)field;
                technicalSection.removeField(usageFromKey);
                technicalSection.removeField(usageToKey);
                if (item.getState() != UsageType.KARKARDE) {
                    LinearLayout container = (LinearLayout)findViewById(R.id.activity_filter_technical);
                    technicalSection.render(container, false, false);
                } else {
                    if (technicalSection.indexOfField(usageFromKey) < 0) {
                        // Inserting at positions 1 and 2 puts the bounds directly after the
                        // switch, where buildForm places them.
                        technicalSection.addField(new TextField("کارکرد از", "").setInputType(InputType.TYPE_CLASS_NUMBER).setSuffix("هزار کیلومتر").setClickListener(new FormField.FieldClickListener() {
                            @Override
                            public void onClick(FormField field) {

                            }

                            @Override
                            public void onChange(FormField field) {
                                filterState.isDefault = false;
                                fetchAds(null);
                            }
                        }).setGravity(Gravity.LEFT).setKey(usageFromKey), 1);
                        technicalSection.addField(new TextField("کارکرد تا", "").setInputType(InputType.TYPE_CLASS_NUMBER).setSuffix("هزار کیلومتر").setClickListener(new FormField.FieldClickListener() {
                            @Override
                            public void onClick(FormField field) {

                            }

                            @Override
                            public void onChange(FormField field) {
                                filterState.isDefault = false;
                                fetchAds(null);
                            }
                        }).setGravity(Gravity.LEFT).setKey(usageToKey), 2);
                        LinearLayout container = (LinearLayout)findViewById(R.id.activity_filter_technical);
                        technicalSection.render(container, false, false);
                    }
                }
                filterState.isDefault = false;
                fetchAds(null);
            }
        }).setStyle(FormField.FormFieldStyle.FIELD_VALUE).setGravity(Gravity.CENTER).setKey(usageTypeKey));
        // Usage bounds are built only when the restored type is KARKARDE or nothing was restored,
        // which matches the fields the switch keeps. collectFilter and collectDetails read them
        // only under that type.
        if (details == null || details.usageType == UsageType.KARKARDE) {
            // from usage
            fields.add(new TextField("کارکرد از", details == null ? "" : details.usageFrom).setSuffix("هزار کیلومتر").setInputType(InputType.TYPE_CLASS_NUMBER).setClickListener(new FormField.FieldClickListener() {
                @Override
                public void onClick(FormField field) {

                }

                @Override
                public void onChange(FormField field) {
                    filterState.isDefault = false;
                    fetchAds(null);
                }
            }).setGravity(Gravity.LEFT).setKey(usageFromKey));
            // to usage
            fields.add(new TextField("کارکرد تا", details == null ? "" : details.usageTo).setSuffix("هزار کیلومتر").setInputType(InputType.TYPE_CLASS_NUMBER).setClickListener(new FormField.FieldClickListener() {
                @Override
                public void onClick(FormField field) {

                }

                @Override
                public void onChange(FormField field) {
                    filterState.isDefault = false;
                    fetchAds(null);
                }
            }).setGravity(Gravity.LEFT).setKey(usageToKey));
        }
        // chassis
        fields.add(new FormField("شاسی", details == null ? "" : ViewUtils.toPersian(details.chassisName), FormField.FieldType.TEXT, true).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onClick(FormField field) {
                showPicker(CitiesTask.CitiesRequest.CHASSIS_TYPES, false, chassisKey, "");
            }

            @Override
            public void onChange(FormField field) {
                filterState.isDefault = false;
                fetchAds(null);
            }
        }).setValue(details == null ? "" : details.chassisValue).setKey(chassisKey));
        // gearbox
        fields.add(new FormField("گیربکس", details == null ? "" : ViewUtils.toPersian(details.gearboxName), FormField.FieldType.TEXT, true).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onClick(FormField field) {
                showPicker(CitiesTask.CitiesRequest.GEARBOX_TYPES, false, gearboxKey, "");
            }

            @Override
            public void onChange(FormField field) {
                filterState.isDefault = false;
                fetchAds(null);
            }
        }).setValue(details == null ? "" : details.gearboxValue).setKey(gearboxKey));
        // fuel
        fields.add(new FormField("سوخت", details == null ? "" : ViewUtils.toPersian(details.fuelName), FormField.FieldType.TEXT, true).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onClick(FormField field) {
                showPicker(CitiesTask.CitiesRequest.FUEL_TYPES, false, fuelKey, "");
            }

            @Override
            public void onChange(FormField field) {
                filterState.isDefault = false;
                fetchAds(null);
            }
        }).setValue(details == null ? "" : details.fuelValue).setKey(fuelKey));
        technicalSection.setFields(fields);
        container = (LinearLayout)findViewById(R.id.activity_filter_technical);
        technicalSection.render(container, false, false);
        // -status section fields
        fields = new ArrayList<>();
        // plate
        fields.add(new PlateFormItem("", "").setState(details == null ? PlateType.MELLI : details.plateType, false).setStyle(FormField.FormFieldStyle.FIELD_VALUE).setGravity(Gravity.CENTER).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onClick(FormField field) {

            }

            @Override
            public void onChange(FormField field) {
                filterState.isDefault = false;
                fetchAds(null);
            }
        }).setKey(plateKey));
        // body status
        fields.add(new FormField("وضعیت بدنه", details == null ? "" : ViewUtils.toPersian(details.bodyStatusName), FormField.FieldType.TEXT, true).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onClick(FormField field) {
                showPicker(CitiesTask.CitiesRequest.BODY_TYPES, false, bodyStatusKey, "");
            }

            @Override
            public void onChange(FormField field) {
                filterState.isDefault = false;
                fetchAds(null);
            }
        }).setValue(details == null ? "" : details.bodyStatusValue).setKey(bodyStatusKey));
        // body color
        fields.add(new FormField("رنگ بدنه", details == null ? "" : ViewUtils.toPersian(details.bodyColorName), FormField.FieldType.TEXT, true).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onClick(FormField field) {
                showPicker(CitiesTask.CitiesRequest.COLORS, false, bodyColorKey, "");
            }

            @Override
            public void onChange(FormField field) {
                filterState.isDefault = false;
                fetchAds(null);
            }
        }).setValue(details == null ? "" : details.bodyColorValue).setKey(bodyColorKey));
        statusSection.setFields(fields);
        container = (LinearLayout)findViewById(R.id.activity_filter_status);
        statusSection.render(container, false, false);
        // FAB
        // save
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab_filter);
        // Save: a default filter returns RESULT_OK with no extras. Otherwise the form is validated
        // strictly. On failure collectFilter has already shown a snackbar and the screen stays
        // open; on success the filter and the display snapshot are both returned.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                // isDefault stays true until some field changes, and becomes true again after a
                // reset; in those cases no criteria are sent back.
                if (!filterState.isDefault) {
                    if (!collectFilter(false)) return;
                    data.putExtra("filter", filterState);
                    data.putExtra("filterDetails", collectDetails());
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // clear
        FloatingActionButton clear = (FloatingActionButton)findViewById(R.id.fab_refresh);
        // Reset acts only on a non-default filter. resetForm runs before isDefault is set to true,
        // and then the count is refreshed for the emptied form.
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!filterState.isDefault) {
                    resetForm();
                    filterState.isDefault = true;
                    fetchAds(null);
                }
            }
        });
    }

    /**
     * Returns every field to its empty or default state, passing false as the notify flag to
     * setText and setState. The sub-city field is removed and the location section rendered again.
     * The loaded lists are left in place.
     */
    private void resetForm() {
        // location section
        locationSection.getField(cityKey).setValue("");
        locationSection.getField(cityKey).setText("", false);
        locationSection.removeField(subCityKey);
        ((CheckFormItem)locationSection.getField(hasImageKey)).setState(CheckFormItem.CheckState.NO, false);
        ((CheckFormItem)locationSection.getField(installmentKey)).setState(CheckFormItem.CheckState.NO, false);
        LinearLayout container = (LinearLayout)findViewById(R.id.activity_filter_info);
        locationSection.render(container, false, false);
        // model section
        modelSection.getField(brandKey).setValue("");
        modelSection.getField(brandKey).setText("", false);
        modelSection.getField(modelKey).setValue("");
        modelSection.getField(modelKey).setText("", false);
        modelSection.getField(fromYearKey).setValue("");
        modelSection.getField(fromYearKey).setText("", false);
        modelSection.getField(toYearKey).setValue("");
        modelSection.getField(toYearKey).setText("", false);
        // price section
        priceSection.getField(priceFromKey).setText("", false);
        priceSection.getField(priceToKey).setText("", false);
        // technical section
        ((SwitchFormItem)technicalSection.getField(usageTypeKey)).setState(UsageType.KARKARDE, false);
        // If the usage switch had removed the bounds, they are rebuilt at positions 1 and 2 with
        // the same listeners as in buildForm; otherwise only their text is cleared.
        if (technicalSection.indexOfField(usageFromKey) < 0) {
            technicalSection.addField(new TextField("کارکرد از", "").setInputType(InputType.TYPE_CLASS_NUMBER).setSuffix("هزار کیلومتر").setClickListener(new FormField.FieldClickListener() {
                @Override
                public void onClick(FormField field) {

                }

                @Override
                public void onChange(FormField field) {
                    filterState.isDefault = false;
                    fetchAds(null);
                }
            }).setGravity(Gravity.LEFT).setKey(usageFromKey), 1);
            technicalSection.addField(new TextField("کارکرد تا", "").setInputType(InputType.TYPE_CLASS_NUMBER).setSuffix("هزار کیلومتر").setClickListener(new FormField.FieldClickListener() {
                @Override
                public void onClick(FormField field) {

                }

                @Override
                public void onChange(FormField field) {
                    filterState.isDefault = false;
                    fetchAds(null);
                }
            }).setGravity(Gravity.LEFT).setKey(usageToKey), 2);
            container = (LinearLayout)findViewById(R.id.activity_filter_technical);
            technicalSection.render(container, false, false);
        } else {
            technicalSection.getField(usageFromKey).setText("", false);
            technicalSection.getField(usageToKey).setText("", false);
        }
        technicalSection.getField(chassisKey).setValue("");
        technicalSection.getField(chassisKey).setText("", false);
        technicalSection.getField(gearboxKey).setValue("");
        technicalSection.getField(gearboxKey).setText("", false);
        technicalSection.getField(fuelKey).setValue("");
        technicalSection.getField(fuelKey).setText("", false);
        // status section
        ((PlateFormItem)statusSection.getField(plateKey)).setState(PlateType.MELLI, false);
        statusSection.getField(bodyStatusKey).setValue("");
        statusSection.getField(bodyStatusKey).setText("", false);
        statusSection.getField(bodyColorKey).setValue("");
        statusSection.getField(bodyColorKey).setText("", false);
    }

    /**
     * Fills filterState from the form. Each list field's stored position becomes an id from the
     * matching list, and is skipped when that list is not loaded. With forCount true the method
     * returns true on every path and drops an inverted range by clearing its upper bound.
     * Otherwise the first problem shows a snackbar and returns false, leaving filterState partly
     * filled.
     */
    private boolean collectFilter(boolean forCount) {
        filterState.clear();
        // location section
        String value = locationSection.getField(cityKey).getValue();
        // A city position is resolved only against a non-empty list; an empty city value means no
        // city criterion.
        if (!TextUtils.isEmpty(value) && (cities != null && cities.size() > 0))
            filterState.cityId = cities.get(Integer.valueOf(value)).getId();
        if (locationSection.getField(subCityKey) != null) {
            value = locationSection.getField(subCityKey).getValue();
            if (!TextUtils.isEmpty(value) && (subCities != null && subCities.size() > 0))
                filterState.subCityId = subCities.get(Integer.valueOf(value)).getId();
        }
        // has image
        CheckFormItem.CheckState hasImage = ((CheckFormItem)locationSection.getField(hasImageKey)).getState();
        // Check items become booleans, and only YES counts as set.
        filterState.hasImage = hasImage == CheckFormItem.CheckState.YES;
        // has installment
        CheckFormItem.CheckState installment = ((CheckFormItem)locationSection.getField(installmentKey)).getState();
        filterState.installment = installment == CheckFormItem.CheckState.YES;
        // model section
        value = modelSection.getField(brandKey).getValue();
        if (!TextUtils.isEmpty(value) && (brands != null))
            filterState.brandId = brands.get(Integer.valueOf(value)).getId();
        value = modelSection.getField(modelKey).getValue();
        if (!TextUtils.isEmpty(value) && (models != null))
            filterState.modelId = models.get(Integer.valueOf(value)).getId();
        // Years are sent as the item title, the year itself, because every year item carries the
        // id "0".
        String fromYear = modelSection.getField(fromYearKey).getValue();
        if (!TextUtils.isEmpty(fromYear) && (years != null))
            filterState.fromYear = years.get(Integer.valueOf(fromYear)).getTitle();
        String toYear = modelSection.getField(toYearKey).getValue();
        if (!TextUtils.isEmpty(toYear) && (years != null))
            filterState.toYear = years.get(Integer.valueOf(toYear)).getTitle();
        // price section
        String fromPrice, toPrice;
        // price from
        fromPrice = priceSection.getField(priceFromKey).getText().replace(",", "");
        // price to
        toPrice = priceSection.getField(priceToKey).getText().replace(",", "");
        // technical section
        UsageType selectedUsage = ((SwitchFormItem)technicalSection.getField(usageTypeKey)).getState();
        // Usage bounds are read only under KARKARDE, where the fields exist. Other types use empty
        // text, which becomes "0" below.
        filterState.usageType = selectedUsage;
        String fromUsage = selectedUsage != UsageType.KARKARDE ? "" : technicalSection.getField(usageFromKey).getText();
        String toUsage = selectedUsage != UsageType.KARKARDE ? "" : technicalSection.getField(usageToKey).getText();
        value = technicalSection.getField(chassisKey).getValue();
        if (!TextUtils.isEmpty(value) && (chassisTypes != null))
            filterState.chassisId = chassisTypes.get(Integer.valueOf(value)).getId();
        value = technicalSection.getField(gearboxKey).getValue();
        if (!TextUtils.isEmpty(value) && (gearboxTypes != null))
            filterState.gearboxId = gearboxTypes.get(Integer.valueOf(value)).getId();
        value = technicalSection.getField(fuelKey).getValue();
        if (!TextUtils.isEmpty(value) && (fuelTypes != null))
            filterState.fuelId = fuelTypes.get(Integer.valueOf(value)).getId();
        // status section
        filterState.plateType = ((PlateFormItem)statusSection.getField(plateKey)).getState();
        value = statusSection.getField(bodyStatusKey).getValue();
        if (!TextUtils.isEmpty(value) && (bodyTypes != null))
            filterState.bodyStatusId = bodyTypes.get(Integer.valueOf(value)).getId();
        value = statusSection.getField(bodyColorKey).getValue();
        if (!TextUtils.isEmpty(value) && (colors != null))
            filterState.bodyColorId = colors.get(Integer.valueOf(value)).getId();
        //////////////////////////// validation
        // from to year
        if (!TextUtils.isEmpty(fromYear) && !TextUtils.isEmpty(toYear) && Integer.parseInt(fromYear) > Integer.parseInt(toYear)) {
            // The check compares the two stored positions, not the years. loadYears builds the
            // list in ascending order, so position order is year order. Example: in a range
            // starting at 1390, from position 4 (1394) and to position 1 (1391) gives 4 > 1. Count
            // mode drops toYear, and save mode stops here.
            filterState.toYear = "";
            if (!forCount) {
                SnackbarHelper.show((CoordinatorLayout)findViewById(R.id.coordinateLayout), getString(R.string.messages_select_year_range), SnackbarHelper.MessageType.BAD, null);
                return false;
            }
        }
        // price values
        if (TextUtils.isEmpty(fromPrice)) fromPrice = "0";
        // An empty price means no bound and is stored as "0". Example: from "50" and an empty to
        // give priceFrom "50" and priceTo "0", and the range check below is skipped because one
        // side is "0".
        if (TextUtils.isEmpty(toPrice)) toPrice = "0";
        boolean priceOk = false;
        try {
            // Each bound must parse as a non-negative long. A parse failure goes to the catch, and
            // priceFrom may already be set by then.
            priceOk = Long.parseLong(fromPrice) >= 0;
            filterState.priceFrom = fromPrice;
            priceOk = priceOk && Long.parseLong(toPrice) >= 0;
            filterState.priceTo = toPrice;
        } catch (NumberFormatException ignored) {
            priceOk = false;
        }
        // In count mode a bad price only skips the range check, and the filter keeps whatever was
        // already set.
        if (!priceOk && !forCount) {
            SnackbarHelper.show((CoordinatorLayout)findViewById(R.id.coordinateLayout), getString(R.string.messages_select_price_value), SnackbarHelper.MessageType.BAD, null);
            return false;
        } else {
            if (priceOk) {
                // check range
                if (!fromPrice.equals("0") && !toPrice.equals("0") && Long.parseLong(fromPrice) > Long.parseLong(toPrice)) {
                    // Example: from "300" and to "200" are both nonzero and 300 > 200. Saving
                    // fails here, while counting clears priceTo and counts with only the lower
                    // bound.
                    if (!forCount) {
                        SnackbarHelper.show((CoordinatorLayout)findViewById(R.id.coordinateLayout), getString(R.string.messages_select_price_value_range), SnackbarHelper.MessageType.BAD, null);
                        return false;
                    } else {
                        filterState.priceTo = "";

                    }
                }
            }
        }
        // usage values
        if (TextUtils.isEmpty(fromUsage)) fromUsage = "0";
        // Usage follows the price rules with int parsing, but an unparseable usage blocks saving
        // only when KARKARDE is selected.
        if (TextUtils.isEmpty(toUsage)) toUsage = "0";
        boolean usageOk = false;
        try {
            usageOk = Integer.parseInt(fromUsage) >= 0;
            filterState.usageFrom = fromUsage;
            usageOk = usageOk && Integer.parseInt(toUsage) >= 0;
            filterState.usageTo = toUsage;
        } catch (NumberFormatException ignored) {
            usageOk = false;
        }
        if (selectedUsage == UsageType.KARKARDE && !usageOk && !forCount) {
            SnackbarHelper.show((CoordinatorLayout)findViewById(R.id.coordinateLayout), getString(R.string.messages_select_usage_value), SnackbarHelper.MessageType.BAD, null);
            return false;
        } else {
            if (usageOk) {
                // check range
                if (!fromUsage.equals("0") && !toUsage.equals("0") && Integer.parseInt(fromUsage) > Integer.parseInt(toUsage)) {
                    if (!forCount) {
                        SnackbarHelper.show((CoordinatorLayout)findViewById(R.id.coordinateLayout), getString(R.string.messages_select_usage_value_range), SnackbarHelper.MessageType.BAD, null);
                        return false;
                    } else {
                        filterState.usageTo = "";
                    }
                }
            }
        }
        return true;
    }

    /**
     * Of the listener callbacks, only onCountReceived does work here. This one and the other empty
     * ones below exist to satisfy AdDetailsListener.
     */
    @Override
    public void onUserAdsLoaded(NetworkUtils.ResultCode result, ArrayList<Ad> ads) {

    }

    /**
     * The count is animated as received, whatever the result code is.
     */
    @Override
    public void onCountReceived(NetworkUtils.ResultCode result, final int count) {
        animateCount(count);
    }

    /**
     * Moves selectedCount toward target in 20 integer steps, 20 ms apart, redrawing the title at
     * each step, then sets it to target. Example: from -1 to 250 the step is 251 / 20 = 12, which
     * reaches 239 after 20 steps before the final jump to 250. A change of less than 20 gives a
     * step of 0, so only the final jump happens.
     */
    private void animateCount(final int target) {
        // animate to new target
        final int step = (target - selectedCount) / 20;
        // Each call takes a new generation number. A running loop that sees a newer number stops
        // and leaves selectedCount alone from then on, so only the latest count is shown.
        final int animation = ++countAnimation;
        // The loop runs on its own thread, so Thread.sleep paces the steps without holding up the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 1; i <= 20; i++) {
                    if (animation != countAnimation) return;
                    selectedCount = selectedCount + step;
                    invalidateOptionsMenu();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ignored) {
                    }
                }
                // set actual level
                if (animation == countAnimation && selectedCount != target) {
                    // This assignment restores what the integer division of step lost.
                    selectedCount = target;
                    invalidateOptionsMenu();
                }
            }
        }).start();
    }

    @Override
    public void onDetailsReceived(NetworkUtils.ResultCode result, AdDetails details) {

    }

    @Override
    public void onAdSaved(NetworkUtils.ResultCode result, int adId) {

    }

    @Override
    public void onAdsLoaded(NetworkUtils.ResultCode result, ArrayList<Ad> ads) {

    }

    @Override
    public void onAdLevelsReceived(NetworkUtils.ResultCode result, ArrayList<AdCategory> levels) {

    }

    @Override
    public void onUserLevelsReceived(NetworkUtils.ResultCode result, ArrayList<ExtraItem> levels) {

    }

    @Override
    public void onParkingLoaded(NetworkUtils.ResultCode result, ArrayList<Ad> ads) {

    }

    @Override
    public void onNotificationsReceived(NetworkUtils.ResultCode result, ArrayList<NotificationItem> notifications) {

    }

    @Override
    public void onNotificationReceived(NetworkUtils.ResultCode result, NotificationItem notification) {

    }

    /**
     * Rebuilds the sub-city field from scratch. The old field is removed, and a new one is
     * inserted at position 1, after the city, only when a label is set or the loaded list is
     * non-empty. The new field carries subCityLabel as text and subCityValue as position.
     */
    private void refreshSubCity() {
        locationSection.removeField(subCityKey);
        if (!TextUtils.isEmpty(subCityLabel) || (subCities != null && subCities.size() > 0))
            locationSection.addField(new FormField("محله", subCityLabel, FormField.FieldType.TEXT, true).setClickListener(new FormField.FieldClickListener() {
                @Override
                public void onClick(FormField field) {
                    FormField cityField = locationSection.getField(cityKey);
                    // Without loaded cities or a chosen city there is no id to query, so the click
                    // does nothing. Otherwise the city's id is passed as the query, in case the
                    // list must be loaded.
                    if (cities == null || TextUtils.isEmpty(cityField.getValue())) return;
                    showPicker(CitiesTask.CitiesRequest.SUB_CITIES, false, subCityKey, cities.get(Integer.valueOf(cityField.getValue())).getId());
                }

                @Override
                public void onChange(FormField field) {
                    filterState.isDefault = false;
                    fetchAds(null);
                }
            }).setValue(subCityValue).setKey(subCityKey), 1);
        // The section is rendered after every rebuild, so the field also disappears when neither a
        // label nor a list is present.
        LinearLayout container = (LinearLayout)findViewById(R.id.activity_filter_info);
        locationSection.render(container, false, false);
    }

    /**
     * Builds the snapshot that buildForm restores from. For each list field it keeps the stored
     * position plus the title that position points to, and for the price and usage fields it keeps
     * the typed text. Keeping titles lets a reopened form show its text at once, before any list
     * has loaded.
     */
    private FilterDetails collectDetails() {
        FilterDetails details = new FilterDetails();
        details.cityValue = locationSection.getField(cityKey).getValue();
        if (cities != null && !TextUtils.isEmpty(details.cityValue))
            details.cityName = cities.get(Integer.valueOf(details.cityValue)).getTitle();
        if (locationSection.getField(subCityKey) != null) {
            details.subCityValue = locationSection.getField(subCityKey).getValue();
            // A sub-city position is kept only while the sub-city list is loaded to name it.
            // Otherwise both parts are blanked, and buildForm then shows no sub-city field from
            // the snapshot.
            if (subCities != null && !TextUtils.isEmpty(details.subCityValue)) {
                details.subCityName = subCities.get(Integer.valueOf(details.subCityValue)).getTitle();
            } else {
                details.subCityName = "";
                details.subCityValue = "";
            }
        }
        details.hasImage = ((CheckFormItem)locationSection.getField(hasImageKey)).getState();
        details.installment = ((CheckFormItem)locationSection.getField(installmentKey)).getState();

        details.brandValue = modelSection.getField(brandKey).getValue();
        if (!TextUtils.isEmpty(details.brandValue))
            details.brandName = brands.get(Integer.valueOf(details.brandValue)).getTitle();
        details.modelValue = modelSection.getField(modelKey).getValue();
        if (!TextUtils.isEmpty(details.modelValue))
            details.modelName =  models.get(Integer.valueOf(details.modelValue)).getTitle();
        details.fromYearValue = modelSection.getField(fromYearKey).getValue();
        if (!TextUtils.isEmpty(details.fromYearValue))
            details.fromYearName =  years.get(Integer.valueOf(details.fromYearValue)).getTitle();
        details.toYearValue = modelSection.getField(toYearKey).getValue();
        if (!TextUtils.isEmpty(details.toYearValue))
            details.toYearName =  years.get(Integer.valueOf(details.toYearValue)).getTitle();

        // Prices are saved with commas removed, the same text collectFilter parses.
        details.priceFrom = priceSection.getField(priceFromKey).getText().replace(",", "");
        details.priceTo = priceSection.getField(priceToKey).getText().replace(",", "");

        details.usageType = ((SwitchFormItem)technicalSection.getField(usageTypeKey)).getState();
        // Usage bounds are saved only under KARKARDE, the one type whose usage fields exist.
        details.usageFrom = details.usageType != UsageType.KARKARDE ? "" : technicalSection.getField(usageFromKey).getText();
        details.usageTo = details.usageType != UsageType.KARKARDE ? "" : technicalSection.getField(usageToKey).getText();
        details.chassisValue = technicalSection.getField(chassisKey).getValue();
        if (!TextUtils.isEmpty(details.chassisValue))
            details.chassisName =  chassisTypes.get(Integer.valueOf(details.chassisValue)).getTitle();
        details.gearboxValue = technicalSection.getField(gearboxKey).getValue();
        if (!TextUtils.isEmpty(details.gearboxValue))
            details.gearboxName =  gearboxTypes.get(Integer.valueOf(details.gearboxValue)).getTitle();
        details.fuelValue = technicalSection.getField(fuelKey).getValue();
        if (!TextUtils.isEmpty(details.fuelValue))
            details.fuelName =  fuelTypes.get(Integer.valueOf(details.fuelValue)).getTitle();

        details.plateType = ((PlateFormItem)statusSection.getField(plateKey)).getState();
        details.bodyStatusValue = statusSection.getField(bodyStatusKey).getValue();
        if (!TextUtils.isEmpty(details.bodyStatusValue))
            details.bodyStatusName =  bodyTypes.get(Integer.valueOf(details.bodyStatusValue)).getTitle();
        details.bodyColorValue = statusSection.getField(bodyColorKey).getValue();
        if (!TextUtils.isEmpty(details.bodyColorValue))
            details.bodyColorName =  colors.get(Integer.valueOf(details.bodyColorValue)).getTitle();

        return details;
    }

}
