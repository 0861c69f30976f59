package ir.galverex.bazarkhodro.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import ir.galverex.bazarkhodro.model.City;
import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.userinterface.ad_new.YearRange;

/**
 * Option lists. CITIES and SUB_CITIES (with the parent city id) come from the server with
 * execute; the other lists ship with the app in assets/lists.json and come with load(query)
 * (MODELS_YEARS: query is the brand id, the items are YearRange). Either way the list goes to
 * onCitiesLoaded on the main thread, with the key set by setKey ("" if none); FAIL with null.
 */
public class CitiesTask extends AsyncTask<String, Void, ArrayList<City>> {

    public enum CitiesRequest {
        ALL, CITIES, SUB_CITIES, BRANDS, MODELS_YEARS, CHASSIS_TYPES, GEARBOX_TYPES, FUEL_TYPES, BODY_TYPES, COLORS,
        TAHVIL_TIMES, PARAKHT_TIMES, GHESTS_COUNT, DELETE_REASONS, REPORT_REASONS
    }

    public interface CitiesListener {
        void onCitiesLoaded(String key, CitiesRequest request, NetworkUtils.ResultCode result, ArrayList<City> items);
    }

    private static final String LISTS_FILE = "lists.json";

    private final Context context;
    private final CitiesRequest request;
    private final NetworkUtils.NetworkMode mode;
    private final CitiesListener listener;
    private String key = "";
    private boolean bundled;

    public CitiesTask(Context context, CitiesRequest request, NetworkUtils.NetworkMode mode, CitiesListener listener) {
        this.context = context.getApplicationContext();
        this.request = request;
        this.mode = mode;
        this.listener = listener;
    }

    /** Handed back as the listener's first argument. */
    public void setKey(String key) {
        this.key = key;
    }

    /** Loads a list that ships with the app; query is the brand id for MODELS_YEARS. */
    public void load(String query) {
        bundled = true;
        execute(query);
    }

    @Override
    protected ArrayList<City> doInBackground(String... args) {
        try {
            ArrayList<City> items = new ArrayList<>();
            if (bundled) {
                JSONObject lists = new JSONObject(readAsset());
                JSONArray array = lists.getJSONArray(request == CitiesRequest.MODELS_YEARS ? "BRANDS" : request.name());
                if (request == CitiesRequest.MODELS_YEARS) {
                    array = find(array, args[0]).getJSONArray("models");
                }
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    City city = request == CitiesRequest.MODELS_YEARS
                            ? new YearRange(item.getString("id"), item.getInt("from"), item.getInt("to"))
                            : new City(item.getString("id"));
                    items.add(city.setTitle(item.getString("title")));
                }
                return items;
            }
            if (mode == NetworkUtils.NetworkMode.OFFLINE) {
                return null;
            }
            ArrayList<Pair<String, String>> fields = new ArrayList<>();
            if (request == CitiesRequest.SUB_CITIES) {
                fields.add(new Pair<>("parent", args[0]));
            }
            JSONArray array = (JSONArray) ServerApi.call(context, "cities", fields, null);
            for (int i = 0; i < array.length(); i++) {
                items.add(new City(array.getJSONObject(i).getString("id")).setTitle(array.getJSONObject(i).getString("title")));
            }
            return items;
        } catch (Exception e) {
            return null;
        }
    }

    private String readAsset() throws IOException {
        InputStream in = context.getAssets().open(LISTS_FILE);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static JSONObject find(JSONArray array, String id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString("id").equals(id)) {
                return array.getJSONObject(i);
            }
        }
        throw new JSONException("no item " + id);
    }

    @Override
    protected void onPostExecute(ArrayList<City> items) {
        listener.onCitiesLoaded(key, request, items == null ? NetworkUtils.ResultCode.FAIL : NetworkUtils.ResultCode.SUCCESS, items);
    }
}
