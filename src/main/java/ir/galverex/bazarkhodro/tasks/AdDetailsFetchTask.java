/*
 * Runs one server request per task. doInBackground builds a field list from the positional execute
 * arguments named by the AdListType, then the extra params, then the filter; it calls
 * ServerApi.call with the images and turns the response into model objects with read.
 * onPostExecute maps a null result to FAIL and anything else to SUCCESS, then picks the listener
 * callback by type. setFilter and setParams must run before execute, since the background step
 * reads their fields. Every exception there, including a response of the wrong JSON shape, ends as
 * null and so as FAIL.
 */
package ir.galverex.bazarkhodro.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

import ir.galverex.bazarkhodro.model.Ad;
import ir.galverex.bazarkhodro.model.AdCategory;
import ir.galverex.bazarkhodro.model.AdDetails;
import ir.galverex.bazarkhodro.model.ExtraItem;
import ir.galverex.bazarkhodro.model.NotificationItem;
import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.userinterface.ad_filter.FilterState;
import ir.galverex.bazarkhodro.userinterface.form.SwitchFormItem;

/**
 * Fetches ads, counts, levels and notifications, and sends new and edited ads. The execute
 * arguments are the request's fields in the order its AdListType names them; the result goes to
 * the one listener callback of the request, on the main thread. OFFLINE, and any failure, delivers
 * FAIL (with null, or 0 for a number).
 */
public class AdDetailsFetchTask extends AsyncTask<String, Void, Object> {

    /**
     * Each constant gives the request path and the names of its positional arguments, e.g.
     * ADS_LIST with execute("0", "20") sends offset=0 and count=20. AD_NEW and NOTS_LIST name
     * nothing, so their arguments are ignored and only params carry data.
     */
    public enum AdListType {
        ADS_LIST("ads", "offset", "count"),
        NOTS_LIST("notifications"),
        ADS_COUNT("ads/count"),
        AD_NEW("ads/new"),
        AD_EDIT("ads/edit", "id"),
        AD_DETAILS("ads/details", "id"),
        USER_ADS_LIST("user/ads", "email", "password"),
        USER_PARKING("user/parking", "email", "password"),
        USER_LEVELS("levels/user", "token"),
        AD_LEVELS("levels/ad", "adId", "type"),
        NOT_DETAILS("notifications/details", "id");

        final String path;
        /**
         * Arguments beyond this length are dropped, and names without an argument are not sent.
         */
        final String[] names;

        AdListType(String path, String... names) {
            this.path = path;
            this.names = names;
        }
    }

    public interface AdDetailsListener {
        void onAdsLoaded(NetworkUtils.ResultCode result, ArrayList<Ad> ads);

        void onUserAdsLoaded(NetworkUtils.ResultCode result, ArrayList<Ad> ads);

        void onParkingLoaded(NetworkUtils.ResultCode result, ArrayList<Ad> ads);

        void onDetailsReceived(NetworkUtils.ResultCode result, AdDetails details);

        void onCountReceived(NetworkUtils.ResultCode result, int count);

        /** AD_NEW, AD_EDIT: the ad's id, a negative number when the user's ad count is used up, 0 on failure. */
        void onAdSaved(NetworkUtils.ResultCode result, int adId);

        void onAdLevelsReceived(NetworkUtils.ResultCode result, ArrayList<AdCategory> levels);

        void onUserLevelsReceived(NetworkUtils.ResultCode result, ArrayList<ExtraItem> levels);

        void onNotificationsReceived(NetworkUtils.ResultCode result, ArrayList<NotificationItem> notifications);

        void onNotificationReceived(NetworkUtils.ResultCode result, NotificationItem notification);
    }

    /** Server codes of the usage types, in the order of their constants. */
    private static final String[] USAGE_CODES = {"firstHand", "secondHand", "draft"};

    private final Context context;
    private final AdListType type;
    private final NetworkUtils.NetworkMode mode;
    private final AdDetailsListener listener;
    /**
     * Not final: set after construction by setFilter and setParams, and null when never set.
     */
    private FilterState filter;
    private ArrayList<Pair<String, String>> params;
    private ArrayList<Pair<String, String>> images;

    public AdDetailsFetchTask(Context context, AdListType type, NetworkUtils.NetworkMode mode, AdDetailsListener listener) {
        // Only the application context is kept, so a task that outlives its screen holds no
        // Activity.
        this.context = context.getApplicationContext();
        this.type = type;
        this.mode = mode;
        this.listener = listener;
    }

    /** The ads list and count are filtered by it; null, or a filter left at its defaults, means no filter. */
    public void setFilter(FilterState filter) {
        this.filter = filter;
    }

    /** Fields sent with the request, and images (field name, local file path) uploaded with them. */
    public void setParams(ArrayList<Pair<String, String>> params, ArrayList<Pair<String, String>> images) {
        this.params = params;
        this.images = images;
    }

    /** Stops the request; its callback then never runs. */
    public void cancel() {
        // cancel(true) may also interrupt the background thread; AsyncTask then runs onCancelled
        // instead of onPostExecute.
        cancel(true);
    }

    @Override
    protected Object doInBackground(String... args) {
        // Offline mode skips the request and returns null, which onPostExecute reports as FAIL.
        if (mode == NetworkUtils.NetworkMode.OFFLINE) {
            return null;
        }
        try {
            ArrayList<Pair<String, String>> fields = new ArrayList<>();
            // Stops at the shorter of names and args.
            for (int i = 0; i < type.names.length && i < args.length; i++) {
                fields.add(new Pair<>(type.names[i], args[i]));
            }
            if (params != null) {
                fields.addAll(params);
            }
            // An untouched filter adds nothing, so the server receives none of the filter fields.
            if (filter != null && !filter.isDefault) {
                addFilter(fields);
            }
            // read casts whatever ServerApi.call returns according to type.
            return read(ServerApi.call(context, type.path, fields, images));
        } catch (Exception e) {
            return null;
        }
    }

    private void addFilter(ArrayList<Pair<String, String>> fields) {
        fields.add(new Pair<>("cityId", filter.cityId));
        fields.add(new Pair<>("subCityId", filter.subCityId));
        // Booleans go as "true" or "false".
        fields.add(new Pair<>("hasImage", String.valueOf(filter.hasImage)));
        fields.add(new Pair<>("installment", String.valueOf(filter.installment)));
        fields.add(new Pair<>("brandId", filter.brandId));
        fields.add(new Pair<>("modelId", filter.modelId));
        fields.add(new Pair<>("fromYear", filter.fromYear));
        fields.add(new Pair<>("toYear", filter.toYear));
        fields.add(new Pair<>("priceFrom", filter.priceFrom));
        fields.add(new Pair<>("priceTo", filter.priceTo));
        if (filter.usageType != null) {
            // The ordinal indexes USAGE_CODES, e.g. ordinal 2 sends "draft"; when usageType is
            // null the field is left out.
            fields.add(new Pair<>("usageType", USAGE_CODES[filter.usageType.ordinal()]));
        }
        fields.add(new Pair<>("usageFrom", filter.usageFrom));
        fields.add(new Pair<>("usageTo", filter.usageTo));
        fields.add(new Pair<>("chassisId", filter.chassisId));
        fields.add(new Pair<>("gearboxId", filter.gearboxId));
        fields.add(new Pair<>("fuelId", filter.fuelId));
        if (filter.plateType != null) {
            // plate types go 1-based, as a new ad sends them
            fields.add(new Pair<>("plateType", String.valueOf(filter.plateType.ordinal() + 1)));
        }
        fields.add(new Pair<>("bodyStatusId", filter.bodyStatusId));
        fields.add(new Pair<>("bodyColorId", filter.bodyColorId));
    }

    private Object read(Object result) throws JSONException {
        switch (type) {
            case ADS_LIST:
            case USER_ADS_LIST:
            case USER_PARKING: {
                // A response that is not a JSONArray throws ClassCastException here, which
                // doInBackground catches.
                JSONArray array = (JSONArray) result;
                ArrayList<Ad> ads = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    ads.add(readAd(new Ad(), array.getJSONObject(i)));
                }
                return ads;
            }
            case AD_DETAILS:
                return readDetails((JSONObject) result);
            case ADS_COUNT:
            case AD_NEW:
            case AD_EDIT:
                // Number covers whatever numeric type the JSON parser produced; intValue
                // truncates, e.g. 12.0 gives 12. For AD_NEW and AD_EDIT a negative id is still
                // reported as SUCCESS.
                return ((Number) result).intValue();
            case AD_LEVELS: {
                JSONArray array = (JSONArray) result;
                ArrayList<AdCategory> levels = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    AdCategory level = new AdCategory();
                    level.setId(json.getString("id"));
                    level.setTitle(json.getString("title"));
                    level.setPrice(json.getString("price"));
                    level.setDays(json.getInt("days"));
                    level.setImageCount(json.getInt("imageCount"));
                    level.setDailyRefreshCount(json.getInt("dailyRefreshCount"));
                    level.setFeatures(strings(json.getJSONArray("features")));
                    levels.add(level);
                }
                return levels;
            }
            case USER_LEVELS: {
                JSONArray array = (JSONArray) result;
                ArrayList<ExtraItem> levels = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    ExtraItem level = new ExtraItem();
                    level.setId(json.getString("id"));
                    level.setTitle(json.getString("title"));
                    level.setPrice(json.getString("price"));
                    level.setAdLimit(json.getInt("adLimit"));
                    level.setAdType(json.getString("adType"));
                    level.setAdDays(json.getInt("adDays"));
                    level.setAlertRequestCount(json.getInt("alertRequestCount"));
                    level.setFeatures(strings(json.getJSONArray("features")));
                    levels.add(level);
                }
                return levels;
            }
            case NOTS_LIST: {
                JSONArray array = (JSONArray) result;
                ArrayList<NotificationItem> notifications = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    notifications.add(readNotification(array.getJSONObject(i)));
                }
                return notifications;
            }
            // Every other constant is handled above, so only NOT_DETAILS reaches here.
            default: // NOT_DETAILS
                return readNotification((JSONObject) result);
        }
    }

    private static Ad readAd(Ad ad, JSONObject json) throws JSONException {
        ad.setId(json.getString("id"));
        ad.setPrice(json.getString("price"));
        ad.setCity(json.getString("city"));
        ad.setSubCity(json.getString("subCity"));
        ad.setDescription(json.getString("description"));
        ad.setLink(json.getString("link"));
        ad.setBrand(json.getString("brand"));
        ad.setModel(json.getString("model"));
        ad.setYear(json.getString("year"));
        // indexOf gives -1 for an unknown code, which becomes a null usage type instead of an
        // index error.
        int usage = Arrays.asList(USAGE_CODES).indexOf(json.getString("usageCode"));
        ad.setUsageType(usage < 0 ? null : SwitchFormItem.UsageType.values()[usage]);
        ad.setBodyColor(json.getString("bodyColor"));
        ad.setBodyStatus(json.getString("bodyStatus"));
        ad.setStatus(json.getInt("status"));
        ad.setContact(json.getString("contact"));
        ad.setDate(json.getString("date"));
        ad.setVisitCount(json.getString("visitCount"));
        ad.setMileage(json.getString("mileage"));
        ad.setGearbox(json.getString("gearbox"));
        ad.setFuel(json.getString("fuel"));
        ad.setInnerColor(json.getString("innerColor"));
        ad.setPhone(json.getString("phone"));
        ad.setEditable(json.getBoolean("editable"));
        ad.setRemainingDays(json.getInt("remainingDays"));
        JSONArray images = json.getJSONArray("images");
        // A list ad keeps only the first image, or "" when there are none.
        ad.setImage(images.length() == 0 ? "" : images.getString(0));
        return ad;
    }

    private static AdDetails readDetails(JSONObject json) throws JSONException {
        // readAd returns the object it was given, so the cast is on the AdDetails just created.
        AdDetails details = (AdDetails) readAd(new AdDetails(), json);
        // The same "images" array readAd used for the first image, now kept whole.
        details.setImageUrls(strings(json.getJSONArray("images")));
        details.setBrandId(json.getString("brandId"));
        details.setBrandName(json.getString("brand"));
        details.setModelId(json.getString("modelId"));
        details.setModelName(json.getString("model"));
        details.setYearName(json.getString("year"));
        details.setCityId(json.getString("cityId"));
        details.setCityName(json.getString("city"));
        details.setSubCityId(json.getString("subCityId"));
        details.setSubCityName(json.getString("subCity"));
        details.setUsageValue(json.getString("mileage"));
        details.setGearboxId(json.getString("gearboxId"));
        details.setGearboxName(json.getString("gearbox"));
        details.setFuelId(json.getString("fuelId"));
        details.setFuelName(json.getString("fuel"));
        details.setBodyStatusId(json.getString("bodyStatusId"));
        details.setBodyStatusName(json.getString("bodyStatus"));
        details.setBodyColorId(json.getString("bodyColorId"));
        details.setBodyColorName(json.getString("bodyColor"));
        details.setInnerColorId(json.getString("innerColorId"));
        details.setInnerColorName(json.getString("innerColor"));
        return details;
    }

    private static NotificationItem readNotification(JSONObject json) throws JSONException {
        // read is not in the JSON, so items parsed here stay unread until DbStore returns them
        // with a stored flag.
        NotificationItem item = new NotificationItem(json.getString("id"));
        item.setTitle(json.getString("title"));
        item.setDate(json.getString("date"));
        item.setSubtitle(json.getString("subtitle"));
        item.setContent(json.getString("content"));
        return item;
    }

    private static ArrayList<String> strings(JSONArray array) throws JSONException {
        ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result) {
        // An empty list is not null, so an empty response still counts as SUCCESS.
        NetworkUtils.ResultCode code = result == null ? NetworkUtils.ResultCode.FAIL : NetworkUtils.ResultCode.SUCCESS;
        switch (type) {
            case ADS_LIST:
                listener.onAdsLoaded(code, (ArrayList<Ad>) result);
                break;
            case USER_ADS_LIST:
                listener.onUserAdsLoaded(code, (ArrayList<Ad>) result);
                break;
            case USER_PARKING:
                listener.onParkingLoaded(code, (ArrayList<Ad>) result);
                break;
            case AD_DETAILS:
                listener.onDetailsReceived(code, (AdDetails) result);
                break;
            case ADS_COUNT:
                // Unboxing null would throw, so a failure passes 0 instead.
                listener.onCountReceived(code, result == null ? 0 : (Integer) result);
                break;
            case AD_NEW:
            case AD_EDIT:
                // A failure passes 0, keeping the callback's rule that 0 means failure.
                listener.onAdSaved(code, result == null ? 0 : (Integer) result);
                break;
            case AD_LEVELS:
                listener.onAdLevelsReceived(code, (ArrayList<AdCategory>) result);
                break;
            case USER_LEVELS:
                listener.onUserLevelsReceived(code, (ArrayList<ExtraItem>) result);
                break;
            case NOTS_LIST:
                listener.onNotificationsReceived(code, (ArrayList<NotificationItem>) result);
                break;
            case NOT_DETAILS:
                listener.onNotificationReceived(code, (NotificationItem) result);
                break;
        }
    }
}
