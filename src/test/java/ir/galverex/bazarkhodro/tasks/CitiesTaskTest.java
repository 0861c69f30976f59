/*
 * Checks CitiesTask on two kinds of list. Server lists are fetched with execute(); bundled lists
 * are read with load(). Every callback is shaped [name, key, request, code, list].
 */
package ir.galverex.bazarkhodro.tasks;

import static ir.galverex.bazarkhodro.tools.NetworkUtils.ResultCode.FAIL;
import static ir.galverex.bazarkhodro.tools.NetworkUtils.ResultCode.SUCCESS;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import ir.galverex.bazarkhodro.model.City;
import ir.galverex.bazarkhodro.tasks.CitiesTask.CitiesRequest;
import ir.galverex.bazarkhodro.tools.NetworkUtils.NetworkMode;
import ir.galverex.bazarkhodro.userinterface.ad_new.YearRange;

@SuppressWarnings("unchecked")
public class CitiesTaskTest extends StubServerTest {

    private CitiesTask task(CitiesRequest request, NetworkMode mode) {
        return new CitiesTask(context, request, mode, recorder(CitiesTask.CitiesListener.class));
    }

    @Test
    public void citiesAndSubCitiesComeFromTheServer() throws Exception {
        CitiesTask cities = task(CitiesRequest.CITIES, NetworkMode.ONLINE);
        // The key comes back as the callback's second value, so one listener can tell requests
        // apart. Without setKey it is "", as the bundled test shows.
        cities.setKey("city");
        cities.execute();
        List<Object> loaded = next();
        assertEquals(Arrays.asList("onCitiesLoaded", "city", CitiesRequest.CITIES, SUCCESS), loaded.subList(0, 4));
        assertEquals("اصفهان", ((List<City>) loaded.get(4)).get(1).getTitle());
        // SUB_CITIES takes the parent city id as its argument: city 2 has sub-cities 201 and 202.
        task(CitiesRequest.SUB_CITIES, NetworkMode.ONLINE).execute("2");
        List<City> subCities = (List<City>) next().get(4);
        assertEquals(Arrays.asList("201", "202"), Arrays.asList(subCities.get(0).getId(), subCities.get(1).getId()));
    }

    @Test
    public void bundledListsLoadWithoutTheServerAndModelsCarryTheirYears() throws Exception {
        // load() succeeds even in OFFLINE mode, so the models for brand 3 come from data bundled
        // with the app.
        task(CitiesRequest.MODELS_YEARS, NetworkMode.OFFLINE).load("3");
        List<Object> models = next();
        assertEquals(Arrays.asList("onCitiesLoaded", "", CitiesRequest.MODELS_YEARS, SUCCESS), models.subList(0, 4));
        // MODELS_YEARS items are YearRange, a City subtype that carries a first and last year.
        YearRange rav4 = (YearRange) ((List<City>) models.get(4)).get(1);
        assertEquals(Arrays.asList("32", "راو 4", 1388, 1396), Arrays.asList(rav4.getId(), rav4.getTitle(), rav4.getStart(), rav4.getEnd()));
        CitiesTask reasons = task(CitiesRequest.REPORT_REASONS, NetworkMode.OFFLINE);
        reasons.setKey("report");
        // REPORT_REASONS gets an empty argument and still returns three reasons.
        reasons.load("");
        assertEquals(3, ((List<City>) next().get(4)).size());
    }

    @Test
    public void offlineServerListsAndUnknownBrandsFail() throws Exception {
        task(CitiesRequest.CITIES, NetworkMode.OFFLINE).execute();
        // A server list fetched in OFFLINE mode fails with a null list.
        assertEquals(Arrays.asList("onCitiesLoaded", "", CitiesRequest.CITIES, FAIL, null), next());
        // An unknown brand in the bundled data also reports FAIL.
        task(CitiesRequest.MODELS_YEARS, NetworkMode.OFFLINE).load("99");
        assertEquals(FAIL, next().get(3));
    }
}
