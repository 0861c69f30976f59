/*
 * Builds and submits the form for placing a vehicle sale ad, or for editing the ad passed in the
 * "adEdit" extra. onCreate loads the user session, requests the option lists through CitiesTask
 * and has populateForm build seven FormSection blocks. Each picker field stores an index into one
 * of those lists rather than an id. Lists arrive in onCitiesLoaded, and showOptionPicker either
 * opens a picker on a loaded list or shows a loading dialog, requests the list and reopens once it
 * lands. The send button runs validateAndSubmit as a dry check, sends guests through LoginActivity
 * (request 1), then maps indexes back to ids and sends the ad with AdDetailsFetchTask; onAdSaved
 * finishes an edit with RESULT_OK or moves a new ad on to UpgradeAdActivity (request 4).
 */
package ir.galverex.bazarkhodro.userinterface.ad_new;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.model.Ad;
import ir.galverex.bazarkhodro.model.AdCategory;
import ir.galverex.bazarkhodro.model.AdDetails;
import ir.galverex.bazarkhodro.model.City;
import ir.galverex.bazarkhodro.model.ExtraItem;
import ir.galverex.bazarkhodro.model.NotificationItem;
import ir.galverex.bazarkhodro.tasks.AdDetailsFetchTask;
import ir.galverex.bazarkhodro.tasks.CitiesTask;
import ir.galverex.bazarkhodro.tasks.SnackbarHelper;
import ir.galverex.bazarkhodro.tools.ActionBarHelper;
import ir.galverex.bazarkhodro.tools.ImageLoader;
import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.tools.ViewUtils;
import ir.galverex.bazarkhodro.userinterface.form.CheckFormItem;
import ir.galverex.bazarkhodro.userinterface.form.FormField;
import ir.galverex.bazarkhodro.userinterface.form.FormSection;
import ir.galverex.bazarkhodro.userinterface.form.ImageField;
import ir.galverex.bazarkhodro.userinterface.form.PlateFormItem;
import ir.galverex.bazarkhodro.userinterface.form.PriceSuffixFormatter;
import ir.galverex.bazarkhodro.userinterface.form.PriceTypeField;
import ir.galverex.bazarkhodro.userinterface.form.SwitchFormItem;
import ir.galverex.bazarkhodro.userinterface.form.TextField;
import ir.galverex.bazarkhodro.userinterface.account.UserSession;
import ir.galverex.bazarkhodro.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkhodro.userinterface.dialog.picker.CityPickerDialog;
import ir.galverex.bazarkhodro.userinterface.dialog.picker.PickerDialog;
import ir.galverex.bazarkhodro.userinterface.dialog.picker.PickerListener;
import ir.galverex.bazarkhodro.userinterface.dialog.imagepicker.ImagePickerDialog;
import ir.galverex.bazarkhodro.userinterface.user.LoginActivity;
import ir.galverex.bazarkhodro.userinterface.user.UpgradeAdActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity listens to its own CitiesTask and AdDetailsFetchTask requests and handles clicks on
 * every image slot. The picker fields each get their own anonymous listener instead.
 */
public class NewAdActivity extends AppCompatActivity implements AdDetailsFetchTask.AdDetailsListener, CitiesTask.CitiesListener, FormField.FieldClickListener {

    /**
     * The key strings set here name fields inside the FormSections; getField, removeField and
     * indexOfField find a field only by the exact key it was given with setKey. isEditMode stays
     * false and editedAdId stays "-1" unless onCreate finds an ad to edit.
     */
    public NewAdActivity() {
        this.minImages = 1;
        this.maxImages = 4;
        this.brandKey = "brand";
        this.modelKey = "model";
        this.yearKey = "year";
        this.usageTypeKey = "usageType";
        this.usageValueKey = "usageValue";
        this.gearboxKey = "gearbox";
        this.fuelKey = "fuel";
        this.bodyStatusKey = "bodyStatus";
        this.bodyColorKey = "bodyColor";
        this.innerColorKey = "innerColor";
        this.priceTypeKey = "priceType";
        this.priceKey = "price";
        this.priceZeroKey = "priceZero";
        this.pishPardakht1Key = "pishPardakht1";
        this.pishPardakht2Key = "pishPardakht2";
        this.tahvilTimeKey = "tahvilTime";
        this.ghestPriceKey = "ghestPrice";
        this.ghestCountKey = "ghestCount";
        this.pardakhtTimeKey = "pardakhtTime";
        this.cityKey = "city";
        this.subCityKey = "subCity";
        this.plateTypeKey = "plateType";
        this.descKey = "desc";
        this.descLinesKey = "descLines";
        this.imageKeyPrefix = "image_";
        this.isEditMode = false;
        this.editedAdId = "-1";
        this.imageCount = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_new);
        // keep the keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // This session is the one populateForm reads for login state, the default city and the
        // image limit.
        this.userSession = new UserSession(this);
        this.userSession.load();

        //load option lists
        loadOptions(CitiesTask.CitiesRequest.ALL , "");

        //check for edited ad
        this.editedAd = (AdDetails) getIntent().getSerializableExtra("adEdit");
        // Edit mode is decided before populateForm runs, because populateForm reads editedAd to
        // prefill every field and to choose which lists to request.
        if (this.editedAd != null) {
            this.isEditMode = true;
            this.editedAdId = this.editedAd.getId();
        }

        // populateForm looks up the edited ad's ids in whatever lists are present at this point.
        // An id that is not found, or a list that is still null, leaves that field's value empty,
        // and validation then asks the user to pick it again.
        populateForm();
    }

    /**
     * Builds every section in display order and renders each one into its LinearLayout from the
     * activity layout. The edit branch requests the ad's model list and sub-city list. A logged-in
     * user without an ad to edit gets the sub-cities of the session city. A guest has the whole
     * location block hidden, and the city field below is built only for a logged-in user.
     */
    private void populateForm() {
        if (this.editedAd != null) {
            if (!TextUtils.isEmpty(this.editedAd.getBrandId())) {
                // Models are requested for the ad's brand so that the model and year fields can be
                // resolved. buildYearsFor runs only if modelsYears holds the ad's model once this
                // call returns; otherwise indexOfOption gives -1 and no years are built.
                loadOptions(CitiesTask.CitiesRequest.MODELS_YEARS, this.editedAd.getBrandId());
                if (!TextUtils.isEmpty(this.editedAd.getModelId())) {
                    final int index = indexOfOption(this.modelsYears, this.editedAd.getModelId());
                    if (index != -1) {
                        buildYearsFor(String.valueOf(index));
                    }
                }
            }
            // The sub-city field is not built here; onCitiesLoaded adds it once this list
            // arrives.
            if (!TextUtils.isEmpty(this.editedAd.getCityId())) {
                loadOptions(CitiesTask.CitiesRequest.SUB_CITIES, this.editedAd.getCityId());
            }
        } else if (this.userSession.isLoggedIn()) {
            if (!TextUtils.isEmpty(this.userSession.getCityId())) {
                loadOptions(CitiesTask.CitiesRequest.SUB_CITIES, this.userSession.getCityId());
            }
        } else {
            ((View) findViewById(R.id.activity_ad_new_location).getParent()).setVisibility(View.GONE);
        }

        //number of image slots allowed for this user
        this.imageCount = userSession.getImageLimit();

        // Delivery times are kept as two parallel lists: the picker shows the Labels entry, and
        // submit sends the id of the Values entry at the same index. Both lists get 11 entries:
        // "1" first, then the nine day counts, then "soome" last. So label index 2 maps to value
        // id "12".
        this.tahvilTimeValues = new ArrayList<>();
        this.tahvilTimeLabels = new ArrayList<>();
        this.tahvilTimeValues.add(new City("1").setTitle("فوری"));
        this.tahvilTimeLabels.add(new City("1").setTitle("فوری"));
        int[] times = {7, 12, 15, 20, 30, 45, 60, 90, 120 };
        for (int i = 0; i < times.length; i++) {
            this.tahvilTimeValues.add(new City(String.valueOf(times[i])).setTitle(String.valueOf(times[i])));
            this.tahvilTimeLabels.add(new City(String.valueOf(times[i])).setTitle(String.valueOf(times[i]) + " روز"));
        }
        this.tahvilTimeValues.add(new City("soome").setTitle("چند روز"));
        this.tahvilTimeLabels.add(new City("soome").setTitle("چند روز"));

        // Six payment months, 1 to 6. Index 0 is month 1, so a picked index of 3 is sent as "4".
        this.pardakhtMonthValues = new ArrayList<>();
        this.pardakhtMonthLabels = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            this.pardakhtMonthValues.add(new City(String.valueOf(i)).setTitle(String.valueOf(i)));
            this.pardakhtMonthLabels.add(new City(String.valueOf(i)).setTitle(String.valueOf(i) + " ماه"));
        }

        // Installment counts run from 2 to 60, which gives 59 entries. Index k stands for k + 2,
        // so index 10 is sent as "12".
        this.ghestCountValues = new ArrayList<>();
        this.ghestCountLabels = new ArrayList<>();
        for (int i = 2; i <= 60; i++) {
            this.ghestCountValues.add(new City(String.valueOf(i)).setTitle(String.valueOf(i)));
            this.ghestCountLabels.add(new City(String.valueOf(i)).setTitle(String.valueOf(i) + " قسط"));
        }

        //create sections
        this.modelSection = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        this.modelSection.setTitle(getString(R.string.headers_vehicle_model));
        this.technicalSection = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        this.technicalSection.setTitle(getString(R.string.headers_vehicle_technical));
        this.statusSection = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        this.statusSection.setTitle(getString(R.string.headers_vehicle_status));
        this.priceSection = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        this.priceSection.setTitle(getString(R.string.headers_vehicle_price));
        this.infoSection = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        this.infoSection.setTitle(getString(R.string.headers_vehicle_info));
        // Created even for guests, so the locationSection.getField calls in validateAndSubmit and
        // onCitiesLoaded always have a section object to query.
        this.locationSection = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        // Guests get no title here because the block that would show it was hidden above.
        if (this.userSession.isLoggedIn()) {
            this.locationSection.setTitle(getString(R.string.headers_vehicle_location));
        }
        this.imagesSection = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        this.imagesSection.setTitle(getString(R.string.headers_vehicle_images));

        //create model section
        ArrayList<FormField> modelFields = new ArrayList<>();
        // Brand starts a chain of dependent pickers: the brand selects the model list, and the
        // model selects the year list. The field value is an index into brands, resolved from the
        // edited ad's brand id when there is one.
        modelFields.add(
                new FormField("برند", this.editedAd == null ? "" : this.editedAd.getBrandName(), FormField.FieldType.TEXT, true)
                        .setClickListener(new FormField.FieldClickListener() {
                            @Override
                            public void onClick(FormField field) {
                                showOptionPicker(CitiesTask.CitiesRequest.BRANDS, false, "");
                            }

                            @Override
                            public void onChange(FormField field) {
                                // The model and year of the old brand no longer apply, so both are
                                // blanked, text and value. Validation then treats them as
                                // unselected until the user picks again.
                                modelSection.getField(modelKey).setText("",false).setValue("");
                                modelSection.getField(yearKey).setText("", false).setValue("");
                                if (!TextUtils.isEmpty(field.getValue())) {
                                    // The brand field holds an index, so it is turned back into an
                                    // id through brands before the request. For example, value "3"
                                    // requests brands.get(3).getId().
                                    loadOptions(CitiesTask.CitiesRequest.MODELS_YEARS, brands.get(Integer.valueOf(field.getValue())).getId());
                                }
                            }
                        })
                        .setValue(this.editedAd == null ? "" : indexToString(indexOfOption(this.brands, this.editedAd.getBrandId())))
                        .setKey(brandKey));
        // The model value is an index into modelsYears. buildYearsFor casts the entry at that
        // index to YearRange, so every entry of modelsYears must be a YearRange.
        modelFields.add(
                new FormField("مدل", this.editedAd == null ? "" : this.editedAd.getModelName(), FormField.FieldType.TEXT, true)
                        .setClickListener(new FormField.FieldClickListener() {
                            @Override
                            public void onClick(FormField field) {
                                // The model picker needs a brand first; without one the user gets
                                // the select-brand message and no picker opens.
                                if (TextUtils.isEmpty(modelSection.getField(brandKey).getValue())) {
                                    SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_brand), SnackbarHelper.MessageType.BAD, null);
                                } else {
                                    showOptionPicker(CitiesTask.CitiesRequest.MODELS_YEARS, false, "");
                                }
                            }

                            @Override
                            public void onChange(FormField field) {
                                // A new model blanks the year and rebuilds years from that model's
                                // range, so the year picker only ever offers years of the current
                                // model.
                                modelSection.getField(yearKey).setText("",false).setValue("");
                                if (!TextUtils.isEmpty(field.getValue())) {
                                    buildYearsFor(field.getValue());
                                }
                            }
                        })
                        .setValue(this.editedAd == null ? "" : indexToString(indexOfOption(this.modelsYears, this.editedAd.getModelId())))
                        .setKey(modelKey));
        // The year value is an index into years, computed by findYearIndex from the edited ad's
        // year name and the start of the model's range.
        modelFields.add(
                new FormField("سال", this.editedAd == null ? "" : this.editedAd.getYearName(), FormField.FieldType.TEXT, true)
                        .setClickListener(new FormField.FieldClickListener() {
                            @Override
                            public void onClick(FormField field) {
                                // The year picker needs a chosen model, because years exists only
                                // after buildYearsFor has run for one.
                                if (TextUtils.isEmpty(modelSection.getField(modelKey).getValue())) {
                                    SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_model), SnackbarHelper.MessageType.BAD, null);
                                } else {
                                    // anotherState true makes showOptionPicker use the years list
                                    // and the year field instead of the model list.
                                    showOptionPicker(CitiesTask.CitiesRequest.MODELS_YEARS, true, "");
                                }
                            }

                            @Override
                            public void onChange(FormField field) {
                            }
                        })
                        .setValue(this.editedAd == null ? "" : indexToString(findYearIndex(indexOfOption(this.modelsYears, this.editedAd.getModelId()), this.editedAd.getYearName())))
                        .setKey(yearKey));
        this.modelSection.setFields(modelFields);

        LinearLayout modelLayout = (LinearLayout) findViewById(R.id.activity_ad_new_model);
        this.modelSection.render(modelLayout, false, false);

        //----------------------------------------------------------------

        //create technical section
        ArrayList<FormField> technicalFields = new ArrayList<>();
        // The usage switch starts on KARKARDE for a new ad, or on the edited ad's usage type. Its
        // onChange keeps the usage value field present only while the switch is on KARKARDE.
        technicalFields.add(new SwitchFormItem("", "").setState((this.editedAd == null ? SwitchFormItem.UsageType.KARKARDE : this.editedAd.getUsageType()), false)
                .setClickListener(new FormField.FieldClickListener() {
                    @Override
                    public void onClick(FormField field) {

                    }

                    @Override
                    public void onChange(FormField field) {
                        if (((SwitchFormItem) field).getState() != SwitchFormItem.UsageType.KARKARDE) {
                            // Each structural change here is followed by render on the section's
                            // layout, as is done everywhere fields are added or removed in this
                            // class.
                            technicalSection.removeField(usageValueKey);
                            LinearLayout technicalLayout = (LinearLayout) findViewById(R.id.activity_ad_new_technical);
                            technicalSection.render(technicalLayout, false, false);
                        } else {
                            // The index check stops a repeated KARKARDE change from adding a
                            // second copy of the field. Position 1 places the field straight after
                            // the switch, where it is built at start.
                            if (technicalSection.indexOfField(usageValueKey) < 0) {
                                technicalSection.addField(new TextField("کارکرد", "").setInputType(InputType.TYPE_CLASS_NUMBER).setSuffix("کیلومتر").setGravity(Gravity.LEFT).setKey(usageValueKey), 1);
                                LinearLayout technicalLayout = (LinearLayout) findViewById(R.id.activity_ad_new_technical);
                                technicalSection.render(technicalLayout, false, false);
                            }
                        }
                    }
                }).setStyle(FormField.FormFieldStyle.FIELD_VALUE).setGravity(Gravity.CENTER).setKey(usageTypeKey));
        // The usage value field is present at start exactly when the switch starts on KARKARDE,
        // which matches what onChange keeps later.
        if (this.editedAd == null || this.editedAd.getUsageType() == SwitchFormItem.UsageType.KARKARDE) {
            technicalFields.add(
                    new TextField("کارکرد", this.editedAd == null ? "" : this.editedAd.getUsageValue())
                            .setSuffix("کیلومتر")
                            .setInputType(InputType.TYPE_CLASS_NUMBER)
                            .setGravity(Gravity.LEFT)
                            .setKey(usageValueKey));
        }
        // The gearbox, fuel, body status and colour fields store the index of the picked option.
        // An edited ad's id that is missing from the loaded list leaves the value empty, and
        // validation then asks for it.
        technicalFields.add(
                new FormField("گیربکس", this.editedAd == null ? "" : this.editedAd.getGearboxName(), FormField.FieldType.TEXT, true)
                        .setClickListener(new FormField.FieldClickListener() {
                            @Override
                            public void onClick(FormField field) {
                                showOptionPicker(CitiesTask.CitiesRequest.GEARBOX_TYPES, false, "");
                            }

                            @Override
                            public void onChange(FormField field) {
                            }
                        })
                        .setValue(this.editedAd == null ? "" : indexToString(indexOfOption(this.gearboxTypes, this.editedAd.getGearboxId())))
                        .setKey(gearboxKey));
        technicalFields.add(
                new FormField("سوخت", this.editedAd == null ? "" : this.editedAd.getFuelName(), FormField.FieldType.TEXT, true)
                        .setClickListener(new FormField.FieldClickListener() {
                            @Override
                            public void onClick(FormField field) {
                                showOptionPicker(CitiesTask.CitiesRequest.FUEL_TYPES, false, "");
                            }

                            @Override
                            public void onChange(FormField field) {
                            }
                        })
                        .setValue(this.editedAd == null ? "" : indexToString(indexOfOption(this.fuelTypes, this.editedAd.getFuelId())))
                        .setKey(fuelKey));

        this.technicalSection.setFields(technicalFields);

        LinearLayout technicalLayout = (LinearLayout) findViewById(R.id.activity_ad_new_technical);
        this.technicalSection.render(technicalLayout, false, false);

        //----------------------------------------------------------------

        //create status section
        ArrayList<FormField> statusFields = new ArrayList<>();
        statusFields.add(
                new FormField("وضعیت بدنه", this.editedAd == null ? "" : this.editedAd.getBodyStatusName(), FormField.FieldType.TEXT, true)
                        .setClickListener(new FormField.FieldClickListener() {
                            @Override
                            public void onClick(FormField field) {
                                showOptionPicker(CitiesTask.CitiesRequest.BODY_TYPES, false, "");
                            }

                            @Override
                            public void onChange(FormField field) {
                            }
                        })
                        .setValue(this.editedAd == null ? "" : indexToString(indexOfOption(this.bodyTypes, this.editedAd.getBodyStatusId())))
                        .setKey(bodyStatusKey));
        statusFields.add(
                new FormField("رنگ بدنه", this.editedAd == null ? "" : this.editedAd.getBodyColorName(), FormField.FieldType.TEXT, true)
                        .setClickListener(new FormField.FieldClickListener() {
                            @Override
                            public void onClick(FormField field) {
                                showOptionPicker(CitiesTask.CitiesRequest.COLORS, false, "");
                            }

                            @Override
                            public void onChange(FormField field) {
                            }
                        })
                        .setValue(this.editedAd == null ? "" : indexToString(indexOfOption(this.colors, this.editedAd.getBodyColorId())))
                        .setKey(bodyColorKey));
        // Inner colour reuses the colours list; anotherState true sends the pick to this field
        // instead of body colour. It is the only picker field in this section that
        // validateAndSubmit does not require.
        statusFields.add(
                new FormField("رنگ داخل", this.editedAd == null ? "" : this.editedAd.getInnerColorName(), FormField.FieldType.TEXT, true)
                        .setClickListener(new FormField.FieldClickListener() {
                            @Override
                            public void onClick(FormField field) {
                                showOptionPicker(CitiesTask.CitiesRequest.COLORS, true, "");
                            }

                            @Override
                            public void onChange(FormField field) {
                            }
                        })
                        .setValue(this.editedAd == null ? "" : indexToString(indexOfOption(this.colors, this.editedAd.getInnerColorId())))
                        .setKey(innerColorKey));

        this.statusSection.setFields(statusFields);

        LinearLayout statusLayout = (LinearLayout) findViewById(R.id.activity_ad_new_status);
        this.statusSection.render(statusLayout, false, false);

        //----------------------------------------------------------------

        //create price section
        ArrayList<FormField> priceFields = new ArrayList<>();
        // The price type starts as NAGHDI even in edit mode, so the fields built at start are the
        // cash price and the agreed-price box.
        priceFields.add(new PriceTypeField("", "")
                .setValue(PriceTypeField.PriceType.NAGHDI, false)
                .setClickListener(new FormField.FieldClickListener() {
                    @Override
                    public void onClick(FormField field) {

                    }

                    @Override
                    public void onChange(FormField field) {
                        // Switching to NAGHDI drops the six installment fields and appends new,
                        // empty price fields. Switching away drops those two fields and appends
                        // the installment fields. Any values typed before a switch are lost.
                        if (((PriceTypeField) field).getPriceType() == PriceTypeField.PriceType.NAGHDI) {
                            priceSection.removeField(pishPardakht1Key);
                            priceSection.removeField(pishPardakht2Key);
                            priceSection.removeField(tahvilTimeKey);
                            priceSection.removeField(ghestPriceKey);
                            priceSection.removeField(ghestCountKey);
                            priceSection.removeField(pardakhtTimeKey);
                            priceSection.addField(
                                    new TextField("قیمت (تومان)", "")
                                            .setInputType(InputType.TYPE_CLASS_NUMBER)
                                            .setSuffix("تومان")
                                            .setFormatter(new PriceSuffixFormatter())
                                            .setGravity(Gravity.LEFT).setKey(priceKey));
                            priceSection.addField(
                                new CheckFormItem("قیمت توافقی", "")
                                    .setState(CheckFormItem.CheckState.NO, false)
                                    .setGravity(Gravity.CENTER).setKey(priceZeroKey));
                        } else {
                            priceSection.removeField(priceKey);
                            priceSection.removeField(priceZeroKey);
                            priceSection.addField(
                                new TextField("پیش پرداخت اول", "")
                                    .setInputType(InputType.TYPE_CLASS_NUMBER)
                                    .setSuffix("تومان")
                                    .setFormatter(new PriceSuffixFormatter())
                                    .setGravity(Gravity.LEFT).setKey(pishPardakht1Key));
                            priceSection.addField(
                                    new TextField("پیش پرداخت دوم", "")
                                            .setInputType(InputType.TYPE_CLASS_NUMBER)
                                            .setSuffix("تومان")
                                            .setFormatter(new PriceSuffixFormatter())
                                            .setGravity(Gravity.LEFT).setKey(pishPardakht2Key));
                            // Delivery time, installment count and payment time are picker fields.
                            // Their values are indexes into the matching Labels lists, which
                            // submit reads from the Values lists.
                            priceSection.addField(
                                    new FormField("زمان تحویل", "", FormField.FieldType.TEXT, true)
                                            .setClickListener(new FormField.FieldClickListener() {
                                                @Override
                                                public void onClick(FormField field) {
                                                    showOptionPicker(CitiesTask.CitiesRequest.TAHVIL_TIMES, false, "");
                                                }

                                                @Override
                                                public void onChange(FormField field) {
                                                }
                                            })
                                            .setKey(tahvilTimeKey));
                            priceSection.addField(
                                    new TextField("مبلغ هر قسط", "")
                                            .setInputType(InputType.TYPE_CLASS_NUMBER)
                                            .setSuffix("تومان")
                                            .setFormatter(new PriceSuffixFormatter())
                                            .setGravity(Gravity.LEFT).setKey(ghestPriceKey));
                            priceSection.addField(
                                    new FormField("تعداد اقساط", "", FormField.FieldType.TEXT, true)
                                            .setClickListener(new FormField.FieldClickListener() {
                                                @Override
                                                public void onClick(FormField field) {
                                                    showOptionPicker(CitiesTask.CitiesRequest.GHESTS_COUNT, false, "");
                                                }

                                                @Override
                                                public void onChange(FormField field) {
                                                }
                                            })
                                            .setKey(ghestCountKey));
                            priceSection.addField(
                                    new FormField("موعد پرداخت", "", FormField.FieldType.TEXT, true)
                                            .setClickListener(new FormField.FieldClickListener() {
                                                @Override
                                                public void onClick(FormField field) {
                                                    showOptionPicker(CitiesTask.CitiesRequest.PARAKHT_TIMES, false, "");
                                                }

                                                @Override
                                                public void onChange(FormField field) {
                                                }
                                            })
                                            .setKey(pardakhtTimeKey));
                        }

                        LinearLayout priceLayout = (LinearLayout) findViewById(R.id.activity_ad_new_price);
                        priceSection.render(priceLayout, false, false);
                    }
                }).setStyle(FormField.FormFieldStyle.FIELD_VALUE).setGravity(Gravity.CENTER).setKey(priceTypeKey));
        priceFields.add(
                new TextField("قیمت (تومان)", this.editedAd == null ? "" : this.editedAd.getPrice())
                        .setInputType(InputType.TYPE_CLASS_NUMBER)
                        .setSuffix("تومان")
                        .setFormatter(new PriceSuffixFormatter())
                        .setGravity(Gravity.LEFT).setKey(priceKey));
        // The agreed-price box starts ticked only when the edited ad's price is exactly the string
        // "0".
        priceFields.add(
                new CheckFormItem("قیمت توافقی", "")
                    .setState(this.editedAd == null ? CheckFormItem.CheckState.NO : (this.editedAd.getPrice().equals("0") ? CheckFormItem.CheckState.YES : CheckFormItem.CheckState.NO), false)
                    .setGravity(Gravity.CENTER).setKey(priceZeroKey));

        this.priceSection.setFields(priceFields);

        LinearLayout priceLayout = (LinearLayout) findViewById(R.id.activity_ad_new_price);
        this.priceSection.render(priceLayout, false, false);

        //----------------------------------------------------------------

        //create info section
        ArrayList<FormField> infoFields = new ArrayList<>();
        // The plate type starts on MELLI. At submit its ordinal is sent as ordinal + 1, so the
        // first enum constant goes out as "1".
        infoFields.add(new PlateFormItem("", "")
                .setState(PlateFormItem.PlateType.MELLI, false)
                .setStyle(FormField.FormFieldStyle.FIELD_VALUE).setGravity(Gravity.CENTER).setKey(plateTypeKey));
        // The description is limited to 500 characters, and the listener keeps the counter field
        // below it in step.
        infoFields.add(
                new TextField("توضیحات", this.editedAd == null ? "" : this.editedAd.getDescription())
                        .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                        .setLines(3)
                        .setMaxLength(500).setTextChangeListener(new TextField.TextChangeListener() {
                            @Override
                            public void onTextLengthChanged(int length) {
                                // The counter shows the characters left and never drops below 0.
                                // For example, 120 characters typed gives 380, and the text is
                                // passed through ViewUtils.toPersian.
                                infoSection.getField(descLinesKey).setText(ViewUtils.toPersian(Math.max(0, 500 - length) + " کاراکتر"), false);
                            }
                        }).setKey(descKey));
        // The counter starts at 500 for a new ad, or at 500 minus the length of the edited
        // description. It has no click listener and serves only as a display.
        infoFields.add(
                new FormField("طول مجاز", ViewUtils.toPersian(String.format(Locale.ENGLISH, "%d %s", this.editedAd == null ? 500 : Math.max(0, 500 - this.editedAd.getDescription().length()), "کاراکتر")), FormField.FieldType.TEXT, false)
                        .setKey(descLinesKey));

        this.infoSection.setFields(infoFields);

        LinearLayout infoLayout = (LinearLayout) findViewById(R.id.activity_ad_new_info);
        this.infoSection.render(infoLayout, false, false);

        //----------------------------------------------------------------

        if (this.userSession.isLoggedIn()) {
            //create location section
            ArrayList<FormField> locationFields = new ArrayList<>();
            // The city field has no click listener and is for display only. Its value id is
            // usually empty at this point, because cities arrive from the network later;
            // onCitiesLoaded fills it from the session's city.
            locationFields.add(
                    new FormField("شهر", this.editedAd == null ? "" : this.editedAd.getCityName(), FormField.FieldType.TEXT, false)
                            .setValue(this.editedAd == null ? indexToString(indexOfOption(this.cities, this.userSession.getCityId())) : indexToString(indexOfOption(this.cities, this.editedAd.getCityId())))
                            .setKey(cityKey));

            this.locationSection.setFields(locationFields);

            LinearLayout locationLayout = (LinearLayout) findViewById(R.id.activity_ad_new_location);
            this.locationSection.render(locationLayout, false, false);
        }

        //----------------------------------------------------------------

        ArrayList<FormField> imageFields = new ArrayList<>();
        // One image slot is built per allowed image. The keys are imageKeyPrefix plus a 1-based
        // number, "image_1" to "image_N", and validateAndSubmit reads the slots back by the same
        // keys. With an image limit of 0, no slots are built.
        for (int i = 1; i <= this.imageCount; i++) {
            imageFields.add(
                    new ImageField(ViewUtils.toPersian(String.format(Locale.ENGLISH, "تصویر %s", ViewUtils.toPersianNumber(i))), "")
                            .setImageIndex(String.valueOf(i))
                            .setClickListener(this)
                            .setKey(imageKeyPrefix + i));
        }
        // The ad's existing pictures fill the slots in order. Math.min keeps the loop inside the
        // slot list: with a limit of 2 and an ad with 3 images, only the first two slots are
        // filled.
        if (this.editedAd != null) {
            for (int i = 0; i < Math.min(this.imageCount, this.editedAd.getImageCount()); i++) {
                imageFields.get(i).setText(ImageLoader.load(this, this.editedAd.getImageUrl(i), ImageLoader.ImageSource.ADS, false), false);
            }
        }
        this.imagesSection.setFields(imageFields);

        LinearLayout imagesLayout = (LinearLayout) findViewById(R.id.activity_ad_new_images);
        this.imagesSection.render(imagesLayout, false, false);

        //apply app font to toolbar texts
        String persianFont = getString(R.string.app_font_name);
        // Only direct TextView children of the toolbar get the app font; nested views are not
        // walked.
        ViewGroup toolbar = (ViewGroup) findViewById(R.id.activity_ad_new_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                ViewUtils.applyFont(this, (TextView) toolbar.getChildAt(i), persianFont, Typeface.NORMAL);
            }
        }
        //register submit button listener
        TextView sendButton = (TextView) findViewById(R.id.send);
        ViewUtils.setBackground(sendButton, ViewUtils.createSelector(ContextCompat.getColor(this,R.color.buttons_background_color_violet),ContextCompat.getColor(this,R.color.buttons_background_color_selected_violet)));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first call only validates (testOnly true), so form errors are reported
                // before any login step.
                if (validateAndSubmit(true)) {
                    // Login state is read from a newly loaded UserSession here, not from the field
                    // loaded in onCreate.
                    UserSession userSession = new UserSession(NewAdActivity.this);
                    userSession.load();
                    if (userSession.isLoggedIn()) {
                        validateAndSubmit(false);
                    } else {
                        //go to login/register page
                        Intent loginIntent = new Intent(NewAdActivity.this, LoginActivity.class);
                        // Request code 1 brings the login result to onActivityResult, which
                        // submits the ad without a second button press.
                        startActivityForResult(loginIntent, 1);
                    }
                }
            }
        });
    }

    /**
     * ALL fans out to the six base lists. CITIES and SUB_CITIES are fetched online only and show
     * the not-connected message otherwise; every other list is read from the cache. Results arrive
     * in onCitiesLoaded. An empty objectId runs the task without an argument.
     */
    private void loadOptions(final CitiesTask.CitiesRequest request, final String objectId) {
        if (request == CitiesTask.CitiesRequest.ALL) {
            loadOptions(CitiesTask.CitiesRequest.BRANDS, "");
            loadOptions(CitiesTask.CitiesRequest.CITIES, "");
            loadOptions(CitiesTask.CitiesRequest.GEARBOX_TYPES, "");
            loadOptions(CitiesTask.CitiesRequest.FUEL_TYPES, "");
            loadOptions(CitiesTask.CitiesRequest.BODY_TYPES, "");
            loadOptions(CitiesTask.CitiesRequest.COLORS, "");
        } else if (request == CitiesTask.CitiesRequest.CITIES || request == CitiesTask.CitiesRequest.SUB_CITIES) {
            if (NetworkUtils.getNetworkMode() != NetworkUtils.NetworkMode.ONLINE) {
                SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_not_connected), SnackbarHelper.MessageType.BAD, null);
            } else {
                CitiesTask citiesTask = new CitiesTask(this, request, NetworkUtils.NetworkMode.ONLINE, this);
                if (TextUtils.isEmpty(objectId)) {
                    citiesTask.execute();
                } else {
                    citiesTask.execute(objectId);
                }
            }
        } else {
            // Cached lists are read through load, with objectId passed on as given, whether empty
            // or not.
            new CitiesTask(this, request, NetworkUtils.NetworkMode.OFFLINE, this).load(objectId);
        }
    }

    /**
     * modelPosition is the model's position in modelsYears, and that entry must be a YearRange or the
     * cast throws. One option is built per year, both ends included, so a range of 2010 to 2012
     * gives 3 options. Every year option gets id "0", so a year is told apart only by its title
     * and position.
     */
    private void buildYearsFor(String modelPosition) {
        YearRange yearRange = (YearRange) this.modelsYears.get(Integer.valueOf(modelPosition));
        this.years = new ArrayList<>();
        // Both ends of the range are included, and entries are added in ascending year order;
        // showOptionPicker relies on that order when it preselects the last entry.
        for (int i = yearRange.getStart(); i <= yearRange.getEnd(); i++) {
            City city = new City("0");
            city.setTitle(String.valueOf(i));
            this.years.add(city);
        }
    }

    /**
     * Searches the list in order and returns the first position whose id equals optionId. It
     * returns -1 when the list is null, when it is empty or when no entry matches; a null optionId
     * finds nothing.
     */
    private int indexOfOption(ArrayList<City> options, String optionId) {
        if (options != null) {
            for (int i = 0; i < options.size(); i++) {
                if (options.get(i).getId().equals(optionId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Turns a year name into a position in the list that buildYearsFor makes for the model at
     * index. A range starting at 2010 with year "2012" gives 2. A negative index returns -1 before
     * modelsYears is touched, which covers a null list, since indexOfOption gives -1 then. A
     * non-numeric year makes Integer.valueOf throw.
     */
    private int findYearIndex(int index, String year) {
        if (((index < 0) || (index >= this.modelsYears.size())) || ViewUtils.isBlank(year)) {
            return -1;
        }
        YearRange yearRange = (YearRange) this.modelsYears.get(index);
        return Integer.valueOf(year) - yearRange.getStart();
    }

    /**
     * Reads every field, then validates in display order and stops at the first problem with a
     * snackbar, returning false. With testOnly it returns true once all checks pass and sends
     * nothing. Otherwise it builds and starts the request. True then means only that the request
     * was sent; the outcome arrives in onAdSaved.
     */
    private boolean validateAndSubmit(boolean testOnly) {
        //validate input
        String brandIndex = this.modelSection.getField(brandKey).getValue();
        String modelIndex = this.modelSection.getField(modelKey).getValue();
        String yearIndex = this.modelSection.getField(yearKey).getValue();
        SwitchFormItem.UsageType usageType = ((SwitchFormItem) this.technicalSection.getField(usageTypeKey)).getState();
        // Off KARKARDE the usage value field has been removed, so "0" is used instead of reading
        // the field.
        String usageValue = usageType != SwitchFormItem.UsageType.KARKARDE ? "0" : this.technicalSection.getField(usageValueKey).getText();
        String gearboxIndex = this.technicalSection.getField(gearboxKey).getValue();
        String fuelIndex = this.technicalSection.getField(fuelKey).getValue();
        String bodyStatusIndex = this.statusSection.getField(bodyStatusKey).getValue();
        String bodyColorIndex = this.statusSection.getField(bodyColorKey).getValue();
        String innerColorIndex = this.statusSection.getField(innerColorKey).getValue();
        PriceTypeField.PriceType priceType = ((PriceTypeField) this.priceSection.getField(priceTypeKey)).getPriceType();
        // The agreed-price box does not exist in installment mode; a missing field counts as NO.
        CheckFormItem.CheckState priceZero = (this.priceSection.getField(priceZeroKey) == null ? CheckFormItem.CheckState.NO : ((CheckFormItem) this.priceSection.getField(priceZeroKey)).getState());
        // These defaults cover whichever price mode is not active: amounts are "0" and picker
        // indexes are empty.
        String price = "0";
        String pishPardakht1 = "0";
        String pishPardakht2 = "0";
        String ghestPrice = "0";
        String tahvilTime = "";
        String ghestCount = "";
        String pardakhtTime = "";
        if (priceType == PriceTypeField.PriceType.NAGHDI) {
            // Commas are stripped before parsing, so "1,500,000" becomes "1500000".
            price = this.priceSection.getField(priceKey).getText().replace(",", "");
            if (priceZero == CheckFormItem.CheckState.YES) {
                price = "0";
                pishPardakht1 = "0";
                pishPardakht2 = "0";
                ghestPrice = "0";
                tahvilTime = "";
                ghestCount = "";
                pardakhtTime = "";
            } else {
                pishPardakht1 = "0";
                pishPardakht2 = "0";
                ghestPrice = "0";
                tahvilTime = "";
                ghestCount = "";
                pardakhtTime = "";
            }
        } else {
            // Installment amounts are read as text with commas removed. The three picker values
            // stay as indexes into the Values lists until the parameters are built.
            pishPardakht1 = this.priceSection.getField(pishPardakht1Key).getText().replace(",", "");
            pishPardakht2 = this.priceSection.getField(pishPardakht2Key).getText().replace(",", "");
            ghestPrice = this.priceSection.getField(ghestPriceKey).getText().replace(",", "");
            tahvilTime = this.priceSection.getField(tahvilTimeKey).getValue();
            ghestCount = this.priceSection.getField(ghestCountKey).getValue();
            pardakhtTime = this.priceSection.getField(pardakhtTimeKey).getValue();
        }
        PlateFormItem.PlateType plateType = ((PlateFormItem) this.infoSection.getField(plateTypeKey)).getState();
        String description = this.infoSection.getField(descKey).getText();
        // The sub-city field exists only when onCitiesLoaded added it, so an absent field means
        // no sub-city.
        String subCityIndex = this.locationSection.getField(subCityKey) == null ? "" : this.locationSection.getField(subCityKey).getValue();
        // Slots are read in order into a 0-based array, so slot "image_1" goes into position 0.
        String[] imagePaths = new String[this.imageCount];
        for (int i = 1; i <= imagePaths.length; i++) {
            imagePaths[i - 1] = this.imagesSection.getField(imageKeyPrefix + i).getText();
        }

        // Checks run in display order and stop at the first failure, so the user sees one message
        // at a time, starting with the topmost missing field.
        if (TextUtils.isEmpty(brandIndex)) {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_brand), SnackbarHelper.MessageType.BAD, null);
            return false;
        } else if (TextUtils.isEmpty(modelIndex)) {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_model), SnackbarHelper.MessageType.BAD, null);
            return false;
        } else if (TextUtils.isEmpty(yearIndex)) {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_year), SnackbarHelper.MessageType.BAD, null);
            return false;
        }

        // Usage must parse as a positive int. An empty entry is accepted and sent as "0". A
        // non-empty entry such as "0" or "abc" stops with the usage message.
        boolean usageIsNumber = false;
        try {
            usageIsNumber = (Integer.parseInt(usageValue) > 0);
        } catch (NumberFormatException ignored) {
        }
        if ((usageType == SwitchFormItem.UsageType.KARKARDE) && !usageIsNumber) {
            if (!TextUtils.isEmpty(usageValue)) {
                SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_usage_value), SnackbarHelper.MessageType.BAD, null);
                return false;
            }
            usageValue = "0";
        }
        // Inner colour is not among the required fields, and the second prepayment below is not
        // checked either.
        if (TextUtils.isEmpty(gearboxIndex)) {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_gearbox), SnackbarHelper.MessageType.BAD, null);
            return false;
        } else if (TextUtils.isEmpty(fuelIndex)) {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_fuel), SnackbarHelper.MessageType.BAD, null);
            return false;
        } else if (TextUtils.isEmpty(bodyStatusIndex)) {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_body_status), SnackbarHelper.MessageType.BAD, null);
            return false;
        } else if (TextUtils.isEmpty(bodyColorIndex)) {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_body_color), SnackbarHelper.MessageType.BAD, null);
            return false;
        }

        // With the agreed-price box ticked this check passes without parsing; otherwise the text
        // must parse as a long greater than 0.
        boolean priceIsNumber = false;
        try {
            priceIsNumber = (priceZero == CheckFormItem.CheckState.YES) || (Long.parseLong(price) > 0);
        } catch (NumberFormatException ignored) {
        }
        if (priceType == PriceTypeField.PriceType.NAGHDI) {
            if (!priceIsNumber) {
                SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_price_value), SnackbarHelper.MessageType.BAD, null);
                return false;
            } else if ((priceZero == CheckFormItem.CheckState.NO) && (price.length() < 7)) {
                SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_price_value_length), SnackbarHelper.MessageType.BAD, null);
                return false;
            }
        } else if (priceType == PriceTypeField.PriceType.AGHSATI) {
            boolean pishPardakhtIsNumber = false;
            try {
                // The first prepayment must parse as a positive int. The installment amount below
                // is parsed as a long.
                pishPardakhtIsNumber = (Integer.parseInt(pishPardakht1) > 0);
            } catch (NumberFormatException ignored) {
            }
            if (!pishPardakhtIsNumber) {
                SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_pish_pardakht_value), SnackbarHelper.MessageType.BAD, null);
                return false;
            } else if (TextUtils.isEmpty(tahvilTime)) {
                SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_tahvil_time), SnackbarHelper.MessageType.BAD, null);
                return false;
            } else {
                boolean ghestPriceIsNumber = false;
                try {
                    ghestPriceIsNumber = (Long.parseLong(ghestPrice) > 0);
                } catch (NumberFormatException ignored) {
                }
                if (!ghestPriceIsNumber) {
                    SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_ghest_value), SnackbarHelper.MessageType.BAD, null);
                    return false;
                } else if (TextUtils.isEmpty(ghestCount)) {
                    SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_ghest_count), SnackbarHelper.MessageType.BAD, null);
                    return false;
                } else if (TextUtils.isEmpty(pardakhtTime)) {
                    SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_select_pardakht_time), SnackbarHelper.MessageType.BAD, null);
                    return false;
                }
            }
        }

        // The dry run stops here, before any session read, network check or request.
        if (testOnly) {
            return true;
        }

        //build request parameters
        ArrayList<Pair<String, String>> params = new ArrayList<>();
        UserSession userSession = new UserSession(this);
        userSession.load();
        // Email and password come from a newly loaded session and are sent as request parameters.
        params.add(new Pair<>("email", userSession.getEmail()));
        params.add(new Pair<>("password", userSession.getPassword()));
        // Each picker index is mapped back through the list it was picked from, so the lists must
        // still be the ones shown when the user picked. For example, brand value "3" sends
        // brands.get(3).getId().
        params.add(new Pair<>("brand", this.brands.get(Integer.valueOf(brandIndex)).getId()));
        params.add(new Pair<>("model", this.modelsYears.get(Integer.valueOf(modelIndex)).getId()));
        // Every year shares the id "0", so the year's title is sent instead, for example "2012".
        params.add(new Pair<>("yearOfBirth", this.years.get(Integer.valueOf(yearIndex)).getTitle()));
        // The usage name is chosen by enum ordinal: 0 sends "firstHand", 1 "secondHand" and 2
        // "draft". UsageType's constant order must therefore match this array, and an ordinal of 3
        // or more throws.
        params.add(new Pair<>("usageType", new String[]{"firstHand", "secondHand", "draft"}[usageType.ordinal()]));
        if (usageType == SwitchFormItem.UsageType.KARKARDE) {
            // usageKm is sent only for KARKARDE; an empty entry was already turned into "0" above.
            params.add(new Pair<>("usageKm", usageValue));
        }
        params.add(new Pair<>("griboxType", this.gearboxTypes.get(Integer.valueOf(gearboxIndex)).getId()));
        params.add(new Pair<>("fuelType", this.fuelTypes.get(Integer.valueOf(fuelIndex)).getId()));
        params.add(new Pair<>("bodyType", this.bodyTypes.get(Integer.valueOf(bodyStatusIndex)).getId()));
        params.add(new Pair<>("bodyColor", this.colors.get(Integer.valueOf(bodyColorIndex)).getId()));
        // Inner colour is optional and is sent as an empty string when nothing was picked.
        params.add(new Pair<>("innerColor", TextUtils.isEmpty(innerColorIndex) ? "" : this.colors.get(Integer.valueOf(innerColorIndex)).getId()));
        // Only NAGHDI sends a price; installment mode sends its terms instead, each picked one as
        // the id in its Values list.
        if (priceType == PriceTypeField.PriceType.NAGHDI) {
            params.add(new Pair<>("price", price));
            params.add(new Pair<>("installmentSale", "false"));
        } else {
            params.add(new Pair<>("installmentSale", "true"));
            params.add(new Pair<>("prePayment1", pishPardakht1));
            params.add(new Pair<>("prePayment2", pishPardakht2));
            // Each installment picker value indexes the Values list built in populateForm. For
            // example, delivery index 1 sends "7" and count index 0 sends "2".
            params.add(new Pair<>("deliveryTime", this.tahvilTimeValues.get(Integer.valueOf(tahvilTime)).getId()));
            params.add(new Pair<>("installmentPrice", ghestPrice));
            params.add(new Pair<>("installmentCount", this.ghestCountValues.get(Integer.valueOf(ghestCount)).getId()));
            params.add(new Pair<>("paymentTime", this.pardakhtMonthValues.get(Integer.valueOf(pardakhtTime)).getId()));
        }
        params.add(new Pair<>("plateType", String.valueOf(plateType.ordinal() + 1)));
        params.add(new Pair<>("otherInfo", description));
        // The neighbourhood is sent empty when no sub-city field exists or nothing was picked in
        // it.
        params.add(new Pair<>("neighborhood", TextUtils.isEmpty(subCityIndex) ? "" : this.subCities.get(Integer.valueOf(subCityIndex)).getId()));
        params.add(new Pair<>("mobileAppVersion", "3.5"));

        // Filled slots are renumbered without gaps, so images in slots 1 and 3 go out as img0 and
        // img1.
        ArrayList<Pair<String, String>> images = new ArrayList<>();
        int imageIndex = 0;
        for (int i = 0; i < imagePaths.length; i++) {
            if (!TextUtils.isEmpty(imagePaths[i])) {
                images.add(new Pair<>(String.format(Locale.ENGLISH, "img%d", imageIndex), imagePaths[i]));
                imageIndex++;
            }
        }

        //send request to server
        if (NetworkUtils.getNetworkMode() == NetworkUtils.NetworkMode.OFFLINE) {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_not_connected), SnackbarHelper.MessageType.BAD, null);
            // False here tells the caller that nothing was sent.
            return false;
        } else {
            this.loadingDialog = new LoadingDialog(this, getString(this.isEditMode ? R.string.messages_edit_ad_requesting : R.string.messages_new_ad_requesting));
            // The dialog cannot be cancelled by the user; onAdSaved dismisses it.
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.show();
            // Both the task type and the execute argument follow isEditMode. editedAdId is passed
            // only in edit mode, so its "-1" default is never sent.
            AdDetailsFetchTask newAdTask = new AdDetailsFetchTask(this, (this.isEditMode ? AdDetailsFetchTask.AdListType.AD_EDIT : AdDetailsFetchTask.AdListType.AD_NEW), NetworkUtils.NetworkMode.ONLINE, this);
            newAdTask.setParams(params, images);
            if (this.isEditMode) {
                newAdTask.execute(this.editedAdId);
            } else {
                newAdTask.execute();
            }
        }

        return true;
    }


    /**
     * These listener callbacks are left empty; of the result callbacks, this screen acts only on
     * onCitiesLoaded and onAdSaved.
     */
    @Override
    public void onNotificationReceived(NetworkUtils.ResultCode code, NotificationItem notification) {
    }

    @Override
    public void onNotificationsReceived(NetworkUtils.ResultCode code, ArrayList<NotificationItem> notifications) {

    }

    @Override
    public void onCitiesLoaded(final String key, final CitiesTask.CitiesRequest request, NetworkUtils.ResultCode resultCode, ArrayList<City> cities) {
        // A failed result leaves the previously stored list in place, and the request is still
        // passed on to the loading-dialog step below.
        if (resultCode == NetworkUtils.ResultCode.SUCCESS) {
            switch (request) {
                case BRANDS:
                    this.brands = cities;
                    break;
                case CITIES:
                    this.cities = cities;
                    // The city field exists only for a logged-in user. It is filled with the title
                    // of the session city and that city's index in the new list.
                    final FormField cityField = this.locationSection.getField(cityKey);
                    if (cityField != null) {
                        int index = indexOfOption(this.cities, this.userSession.getCityId());
                        if (index != -1) {
                            cityField.setText(this.cities.get(index).getTitle(), false).setValue(String.valueOf(index));
                        } else {
                            return;
                        }
                    }
                    break;
                case SUB_CITIES:
                    this.subCities = cities;
                    break;
                case BODY_TYPES:
                    this.bodyTypes = cities;
                    break;
                case COLORS:
                    this.colors = cities;
                    break;
                case FUEL_TYPES:
                    this.fuelTypes = cities;
                    break;
                case GEARBOX_TYPES:
                    this.gearboxTypes = cities;
                    break;
                case MODELS_YEARS:
                    this.modelsYears = cities;
                    break;
                default:
                    break;
            }
        }

        // A live loading dialog means showOptionPicker was waiting for a list. The dialog is
        // closed and, if the list arrived, the picker reopened for this request, always with
        // anotherState false. That means the first variant opens: model for MODELS_YEARS, body
        // colour for COLORS.
        if (this.loadingDialog != null) {
            ViewUtils.dismissDialog(this.loadingDialog);
            this.loadingDialog = null;

            if (resultCode == NetworkUtils.ResultCode.SUCCESS) {
                showOptionPicker(request, false, "");
            }
        } else if ((request == CitiesTask.CitiesRequest.SUB_CITIES) && (this.subCities != null)) {
            // A new ad gets an empty sub-city field. An edited ad gets its saved sub-city name and
            // that sub-city's index, or an empty value if the id is not in the list.
            if (this.editedAd == null) {
                updateSubCityField("", "");
            } else {
                final int index = indexOfOption(this.subCities, this.editedAd.getSubCityId());
                updateSubCityField(this.editedAd.getSubCityName(), index == -1 ? "" : String.valueOf(index));
            }
        }
    }

    /**
     * Rebuilds the sub-city field from scratch. Any old field is removed, and a new one is added
     * when there is a name to show or at least one sub-city to pick. In every case the section is
     * rendered again.
     */
    private void updateSubCityField(final String subCity, final String id) {
        this.locationSection.removeField(subCityKey);

        if (!TextUtils.isEmpty(subCity) || ((this.subCities != null) && (this.subCities.size() > 0))) {
            this.locationSection.addField(
                    new FormField("محله", subCity, FormField.FieldType.TEXT, true)
                            .setClickListener(new FormField.FieldClickListener() {
                                @Override
                                public void onClick(FormField field) {
                                    // Sub-cities depend on the city. With no city value the click
                                    // does nothing; otherwise the city's id is passed along, so a
                                    // list that is still missing can be requested for that city.
                                    FormField cityField = locationSection.getField(cityKey);
                                    if (!TextUtils.isEmpty(cityField.getValue())) {
                                        showOptionPicker(CitiesTask.CitiesRequest.SUB_CITIES, false, cities.get(Integer.valueOf(cityField.getValue())).getId());
                                    }
                                }

                                @Override
                                public void onChange(FormField field) {

                                }
                            })
                            .setValue(id)
                            .setKey(subCityKey));
        }

        LinearLayout locationLayout = (LinearLayout) findViewById(R.id.activity_ad_new_location);
        this.locationSection.render(locationLayout, false, false);
    }

    /**
     * Maps request, and anotherState for MODELS_YEARS and COLORS, to the target field key, its
     * section, the option list and the kind of picker. Brands, models and sub-cities open a
     * CityPickerDialog, while years, gearbox, fuel, body type, colours and the three installment
     * lists open a PickerDialog list. id matters only when the list has to be fetched.
     */
    private void showOptionPicker(final CitiesTask.CitiesRequest request, boolean anotherState, final String id) {
        FormSection section = null;
        boolean isDialog = false;
        int checkedIndex = 0;
        ArrayList<City> options = null;
        String key = "";
        String title = "";
        switch (request) {
            case BRANDS:
                title = getString(R.string.dialog_title_select_brand);
                section = this.modelSection;
                key = brandKey;
                options = this.brands;
                isDialog = true;
                break;
            case MODELS_YEARS:
                title = anotherState ? getString(R.string.dialog_title_select_year) : getString(R.string.dialog_title_select_model);
                section = this.modelSection;
                key = anotherState ? yearKey : modelKey;
                options = anotherState ? this.years : this.modelsYears;
                isDialog = !anotherState;
                break;
            case GEARBOX_TYPES:
                title = getString(R.string.dialog_title_select_gearbox);
                section = this.technicalSection;
                key = gearboxKey;
                options = this.gearboxTypes;
                break;
            case FUEL_TYPES:
                title = getString(R.string.dialog_title_select_fuel);
                section = this.technicalSection;
                key = fuelKey;
                options = this.fuelTypes;
                break;
            case BODY_TYPES:
                title = getString(R.string.dialog_title_select_body_status);
                section = this.statusSection;
                key = bodyStatusKey;
                options = this.bodyTypes;
                break;
            case COLORS:
                title = anotherState ? getString(R.string.dialog_title_select_inner_color) : getString(R.string.dialog_title_select_body_color);
                section = this.statusSection;
                key = anotherState ? innerColorKey : bodyColorKey;
                options = this.colors;
                break;
            // A request without its own case, such as CITIES, has no list here and goes to the
            // load branch when no loading dialog is showing.
            default:
                isDialog = true;
                break;
            case SUB_CITIES:
                title = getString(R.string.dialog_title_select_sub_city);
                section = this.locationSection;
                key = subCityKey;
                options = this.subCities;
                isDialog = true;
                break;
            case TAHVIL_TIMES:
                title = getString(R.string.dialog_title_select_tahvil_time);
                section = this.priceSection;
                options = this.tahvilTimeLabels;
                key = tahvilTimeKey;
                break;
            case PARAKHT_TIMES:
                title = getString(R.string.dialog_title_select_pardakht_time);
                section = this.priceSection;
                options = this.pardakhtMonthLabels;
                key = pardakhtTimeKey;
                break;
            case GHESTS_COUNT:
                title = getString(R.string.dialog_title_select_ghests_count);
                section = this.priceSection;
                options = this.ghestCountLabels;
                key = ghestCountKey;
                break;
        }

        //if data is not loaded yet, load it and wait for it
        if ((options == null) && ((this.loadingDialog == null) || (!this.loadingDialog.isShowing()))) {
            this.loadingDialog = new LoadingDialog(this);
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.show();
            loadOptions(request, id);
        } else {
            if (isDialog) {
                final FormSection finalSection = section;
                final String finalKey = key;
                final ArrayList<City> finalOptions = options;
                final CityPickerDialog chooseDialog = new CityPickerDialog(this, title, new CityPickerDialog.ChoiceListener() {
                    @Override
                    public void onChoice(int index) {
                        // A negative index means nothing was picked, and the field is left
                        // unchanged.
                        if (index >= 0) {
                            FormField field = finalSection.getField(finalKey);
                            if (field != null) {
                                // The index is stored before the text. The brand and model
                                // onChange handlers read getValue, so the value has to be current
                                // by the time setText's true flag can reach them.
                                field.setValue(String.valueOf(index));
                                field.setText(ViewUtils.toPersian(finalOptions.get(index).getTitle()), true);
                            }
                        }
                    }
                });
                chooseDialog.setItems(options);
                chooseDialog.show();
            } else {
                final String currentValue = section.getField(key).getValue();
                if (!isFinishing()) {
                    final FormSection finalSection = section;
                    final String finalKey = key;
                    final ArrayList<City> finalOptions = options;
                    new PickerDialog.ListDialogBuilder(getSupportFragmentManager(), title)
                            .setListener(new PickerListener() {
                                @Override
                                public void onPicked(int index, int secondary) {
                                    if (index >= 0) {
                                        FormField field = finalSection.getField(finalKey);
                                        field.setValue(String.valueOf(index));
                                        field.setText(ViewUtils.toPersian(finalOptions.get(index).getTitle()), true);
                                    }
                                }
                            })
                            .setSelectedIndex(TextUtils.isEmpty(currentValue) ? (key.equals(yearKey) ? options.size() - 1 : 0) : Integer.valueOf(currentValue))
                            .setItems(options)
                            .build().show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar title is set when the options menu is created.
        ActionBarHelper.setup(this, "فروش خودرو", false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onAdsLoaded(NetworkUtils.ResultCode code, ArrayList<Ad> ads) {
    }

    @Override
    public void onUserLevelsReceived(NetworkUtils.ResultCode code, ArrayList<ExtraItem> levels) {
    }

    @Override
    public void onUserAdsLoaded(NetworkUtils.ResultCode code, ArrayList<Ad> ads) {
    }

    @Override
    public void onAdLevelsReceived(NetworkUtils.ResultCode code, ArrayList<AdCategory> levels) {
    }

    @Override
    public void onParkingLoaded(NetworkUtils.ResultCode code, ArrayList<Ad> ads) {
    }

    @Override
    public void onCountReceived(NetworkUtils.ResultCode code, int count) {
    }

    @Override
    public void onDetailsReceived(NetworkUtils.ResultCode code, AdDetails details) {
    }

    /**
     * adId decides the outcome. Failure or 0 shows the failed message, a negative number
     * shows the finished-count message, and a positive number is the saved ad's id. An edited ad
     * then returns RESULT_OK. A new ad opens UpgradeAdActivity with that id (57 becomes "57")
     * under request code 4.
     */
    @Override
    public void onAdSaved(NetworkUtils.ResultCode code, int adId) {
        // The dialog is closed first for every outcome, so the form can be used again after a
        // failure.
        ViewUtils.dismissDialog(this.loadingDialog);
        this.loadingDialog = null;
        if ((code != NetworkUtils.ResultCode.SUCCESS) || (adId == 0)) {
            //send failed
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_new_ad_failed), SnackbarHelper.MessageType.BAD, null);
        } else if (adId < 1) {
            //not enough count
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_new_ad_finished_count), SnackbarHelper.MessageType.BAD, null);
        } else if (this.isEditMode) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            Intent upgradeAd = new Intent(NewAdActivity.this, UpgradeAdActivity.class);
            upgradeAd.putExtra("adId", String.valueOf(adId));
            // adType carries the NEW constant's ordinal, so UpgradeAdActivity receives an int
            // rather than the enum.
            upgradeAd.putExtra("adType", UpgradeAdActivity.AdType.NEW.ordinal());
            startActivityForResult(upgradeAd, 4);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 120 is the code onClick uses for the storage permission. The image picker opens
        // only if the permission was granted; a refusal does nothing.
        switch (requestCode) {
            case 120:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    new ImagePickerDialog(this).show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored. RESULT_OK and RESULT_FIRST_USER are handled
        // separately. For request 1 they show the login or the register message, and both then
        // submit the ad.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_login_ok), SnackbarHelper.MessageType.GOOD, null);
                    validateAndSubmit(false);
                    break;
                // Request 4 is UpgradeAdActivity; both result codes close this screen with
                // RESULT_OK.
                case 4:
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                default:
                    // Any other request code with RESULT_OK is treated as an image picker result
                    // and passed to the slot tapped last. If no slot has been tapped, the result
                    // is dropped.
                    if (this.pendingImageField != null) {
                        this.pendingImageField.handleResult(requestCode, data, this);
                    }
                    break;
            }
        } else if (resultCode == RESULT_FIRST_USER) {
            switch (requestCode) {
                case 1:
                    SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_register_ok), SnackbarHelper.MessageType.GOOD, null);
                    validateAndSubmit(false);
                    break;
                case 4:
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    //region ImageField Management

    ImageField pendingImageField;
    /**
     * Image slots need no change handling; only their clicks matter.
     */
    @Override
    public void onChange(FormField field) {

    }

    /**
     * Only ImageFields register the activity itself as click listener, so field is always an
     * ImageField here. The slot is remembered before any permission prompt, so the direct path and
     * onRequestPermissionsResult both lead to a picker whose result onActivityResult hands to this
     * slot.
     */
    @Override
    public void onClick(FormField field) {
        this.pendingImageField = ((ImageField) field);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 120);
        } else {
            new ImagePickerDialog(this).show();
        }
    }
    //endregion

    private String indexToString(int index) {
        // Converts an indexOfOption result into a field value: -1 becomes "" and 4 becomes "4".
        return index < 0 ? "" : String.valueOf(index);
    }


    /**
     * There is one section per block of the layout. populateForm creates all seven before any
     * field listener can run, and the location section exists even when it holds no fields.
     */
    FormSection modelSection;
    FormSection technicalSection;
    FormSection statusSection;
    FormSection priceSection;
    FormSection infoSection;
    FormSection locationSection;
    FormSection imagesSection;
    /**
     * Option lists stay null until onCitiesLoaded delivers them. indexOfOption and
     * showOptionPicker treat null as not yet loaded.
     */
    ArrayList<City> cities;
    ArrayList<City> subCities;
    ArrayList<City> brands;
    ArrayList<City> modelsYears;
    /**
     * Built by buildYearsFor rather than loaded; every entry has the id "0" and the year as its
     * title.
     */
    ArrayList<City> years;
    ArrayList<City> gearboxTypes;
    ArrayList<City> fuelTypes;
    ArrayList<City> bodyTypes;
    ArrayList<City> colors;
    /**
     * The Values and Labels lists are filled in pairs in populateForm and must keep the same
     * length and order, because a picked label index is read back from the Values list.
     */
    ArrayList<City> tahvilTimeValues;
    ArrayList<City> tahvilTimeLabels;
    ArrayList<City> pardakhtMonthValues;
    ArrayList<City> pardakhtMonthLabels;
    ArrayList<City> ghestCountValues;
    ArrayList<City> ghestCountLabels;
    /**
     * Non-null while a submit or a waiting picker holds the screen; onCitiesLoaded and
     * onAdSaved clear it.
     */
    LoadingDialog loadingDialog;
    private final int minImages;
    private final int maxImages;
    /**
     * Loaded once in onCreate. The send button and validateAndSubmit each load their own copy.
     */
    UserSession userSession;
    /**
     * The ad from the "adEdit" extra, or null for a new ad. It decides every prefilled value in
     * populateForm and the sub-city handling in onCitiesLoaded.
     */
    AdDetails editedAd;
    final String brandKey;
    final String modelKey;
    final String yearKey;
    final String usageTypeKey;
    final String usageValueKey;
    final String gearboxKey;
    final String fuelKey;
    final String bodyStatusKey;
    final String bodyColorKey;
    final String innerColorKey;
    final String priceTypeKey;
    final String priceKey;
    final String priceZeroKey;
    final String pishPardakht1Key;
    final String pishPardakht2Key;
    final String tahvilTimeKey;
    final String ghestPriceKey;
    final String ghestCountKey;
    final String pardakhtTimeKey;
    final String cityKey;
    final String subCityKey;
    final String plateTypeKey;
    final String descKey;
    final String descLinesKey;
    final String imageKeyPrefix;
    /**
     * Set together with editedAdId in onCreate. It selects AD_EDIT over AD_NEW, the loading
     * message text and the RESULT_OK return in onAdSaved.
     */
    boolean isEditMode;
    String editedAdId;
    /**
     * The number of image slots, taken from the session's image limit. It sizes both the slot list
     * in populateForm and the paths array read at submit.
     */
    int imageCount;
}
