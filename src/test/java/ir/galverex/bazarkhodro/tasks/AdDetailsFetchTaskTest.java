/*
 * Drives AdDetailsFetchTask through each AdListType against StubServer and reads the recorded
 * listener calls, each shaped [callback name, result code, payload]. It covers paging and filters,
 * details, creating and editing ads with images, user lists, level lists and notifications, and
 * the failure paths. The ids and counts asserted hold only for the seed data that StubServerTest
 * reloads before each test.
 */
package ir.galverex.bazarkhodro.tasks;

import static ir.galverex.bazarkhodro.tools.NetworkUtils.ResultCode.FAIL;
import static ir.galverex.bazarkhodro.tools.NetworkUtils.ResultCode.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.util.Pair;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ir.galverex.bazarkhodro.model.Ad;
import ir.galverex.bazarkhodro.model.AdCategory;
import ir.galverex.bazarkhodro.model.AdDetails;
import ir.galverex.bazarkhodro.model.ExtraItem;
import ir.galverex.bazarkhodro.model.NotificationItem;
import ir.galverex.bazarkhodro.tasks.AdDetailsFetchTask.AdListType;
import ir.galverex.bazarkhodro.tools.NetworkUtils.NetworkMode;
import ir.galverex.bazarkhodro.userinterface.ad_filter.FilterState;
import ir.galverex.bazarkhodro.userinterface.form.PlateFormItem;
import ir.galverex.bazarkhodro.userinterface.form.SwitchFormItem;

@SuppressWarnings("unchecked")
public class AdDetailsFetchTaskTest extends StubServerTest {

    /**
     * The recorder proxy logs the method name, so the assertions also check which callback the
     * task chose.
     */
    private AdDetailsFetchTask task(AdListType type, NetworkMode mode) {
        return new AdDetailsFetchTask(context, type, mode, recorder(AdDetailsFetchTask.AdDetailsListener.class));
    }

    /**
     * The args go straight to execute(), and next() blocks until the callback arrives on the main
     * looper.
     */
    private List<Object> fetch(AdListType type, String... args) throws InterruptedException {
        task(type, NetworkMode.ONLINE).execute(args);
        return next();
    }

    /**
     * The cast assumes the payload of list callbacks is a List<Ad>.
     */
    private static List<String> ids(Object ads) {
        List<String> ids = new ArrayList<>();
        for (Ad ad : (List<Ad>) ads) ids.add(ad.getId());
        return ids;
    }

    @Test
    public void adsListIsPagedNewestFirstAndFilteredLikeItsCount() throws Exception {
        // The page comes back as ads 2 then 1, newest first.
        List<Object> page = fetch(AdListType.ADS_LIST, "1", "2");
        assertEquals(Arrays.asList("onAdsLoaded", SUCCESS), page.subList(0, 2));
        assertEquals(Arrays.asList("2", "1"), ids(page.get(2)));

        FilterState filter = new FilterState();
        filter.cityId = "1";
        filter.hasImage = true;
        filter.priceFrom = "300"; // millions, as the filter screen takes it
        filter.priceTo = "0";
        AdDetailsFetchTask list = task(AdListType.ADS_LIST, NetworkMode.ONLINE);
        list.setFilter(filter);
        // Only ads 1 and 3 pass the city, image and price conditions, and they arrive in that
        // order.
        list.execute("0", "20");
        assertEquals(Arrays.asList("1", "3"), ids(next().get(2)));
        AdDetailsFetchTask count = task(AdListType.ADS_COUNT, NetworkMode.ONLINE);
        // The same FilterState object is narrowed further before the count task gets it, which
        // leaves one matching ad.
        filter.brandId = "3";
        filter.usageType = SwitchFormItem.UsageType.KARKARDE;
        filter.plateType = PlateFormItem.PlateType.MANTAGHE_AZAD;
        count.setFilter(filter);
        count.execute();
        assertEquals(Arrays.asList("onCountReceived", SUCCESS, 1), next());
        // With isDefault set, the count ignores the narrower fields still on the object and
        // reports all 4 ads.
        filter.isDefault = true;
        AdDetailsFetchTask all = task(AdListType.ADS_COUNT, NetworkMode.ONLINE);
        all.setFilter(filter);
        all.execute();
        assertEquals(4, next().get(2));
    }

    @Test
    public void detailsCountVisitsAndListImages() throws Exception {
        // This first fetch's result is discarded, so the visit count asserted below already
        // includes it.
        fetch(AdListType.AD_DETAILS, "1");
        AdDetails details = (AdDetails) fetch(AdListType.AD_DETAILS, "1").get(2);
        assertEquals("14", details.getVisitCount());
        assertEquals("206", details.getModelName());
        assertEquals("11", details.getModelId());
        assertEquals("ونک", details.getSubCityName());
        assertEquals(2, details.getImageCount());
        // Image indexes start at 0: index 1 is the second of the two images.
        assertTrue(details.getImageUrl(1).endsWith("/images/car2.png"));
    }

    @Test
    public void newAdUploadsImagesAndEditReplacesFieldsUntilTheAdCountIsUsedUp() throws Exception {
        // The file holds three arbitrary bytes; the test checks only how many images the ad ends
        // up with.
        File image = File.createTempFile("car", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // The params sit in a fixed order: 0 and 1 are the credentials and 5 is the price. Later
        // steps replace them by those indexes.
        ArrayList<Pair<String, String>> params = new ArrayList<>(Arrays.asList(new Pair<>("email", "sara@example.com"),
                new Pair<>("password", "secret2"), new Pair<>("brand", "2"), new Pair<>("model", "22"),
                new Pair<>("yearOfBirth", "1395"), new Pair<>("price", "90000000"), new Pair<>("installmentSale", "false")));
        AdDetailsFetchTask create = task(AdListType.AD_NEW, NetworkMode.ONLINE);
        // Each image pair links a form field name to a local file path.
        create.setParams(params, new ArrayList<>(Arrays.asList(new Pair<>("img0", image.getPath()))));
        create.execute();
        List<Object> created = next();
        // onAdSaved's third value is the new ad's id, used by the fetches that follow.
        int id = (Integer) created.get(2);
        assertEquals(Arrays.asList("onAdSaved", SUCCESS), created.subList(0, 2));
        AdDetails details = (AdDetails) fetch(AdListType.AD_DETAILS, String.valueOf(id)).get(2);
        // Details give a model name for the posted model id "22", and a city even though the
        // params name none.
        assertEquals("تیبا", details.getModel());
        assertEquals("اصفهان", details.getCityName());
        assertEquals(1, details.getImageCount());

        params.set(5, new Pair<>("price", "80000000"));
        AdDetailsFetchTask edit = task(AdListType.AD_EDIT, NetworkMode.ONLINE);
        edit.setParams(params, new ArrayList<Pair<String, String>>());
        // Edit takes the ad id as its execute argument and reports the same id back.
        edit.execute(String.valueOf(id));
        assertEquals(Arrays.asList("onAdSaved", SUCCESS, id), next());
        details = (AdDetails) fetch(AdListType.AD_DETAILS, String.valueOf(id)).get(2);
        assertEquals("80000000", details.getPrice());
        // Editing with an empty image list leaves zero images, so the edit replaces the old image
        // instead of keeping it.
        assertEquals(0, details.getImageCount());

        params.set(0, new Pair<>("email", "ali@example.com"));
        params.set(1, new Pair<>("password", "secret1"));
        AdDetailsFetchTask overLimit = task(AdListType.AD_NEW, NetworkMode.ONLINE);
        overLimit.setParams(params, new ArrayList<Pair<String, String>>());
        overLimit.execute();
        // The other account has used up its ad count, so onAdSaved gets -1 instead of an id.
        assertEquals(-1, next().get(2));
    }

    @Test
    public void userAdsParkingLevelsAndNotifications() throws Exception {
        // The account's own ads come back as 4 then 1, and the first is marked editable.
        List<Object> own = fetch(AdListType.USER_ADS_LIST, "ali@example.com", "secret1");
        assertEquals("onUserAdsLoaded", own.get(0));
        assertEquals(Arrays.asList("4", "1"), ids(own.get(2)));
        assertTrue(((List<Ad>) own.get(2)).get(0).isEditable());
        assertEquals(Arrays.asList("3"), ids(fetch(AdListType.USER_PARKING, "ali@example.com", "secret1").get(2)));

        // The second argument switches the set: "old" gives one level and "new" gives three.
        List<AdCategory> adLevels = (List<AdCategory>) fetch(AdListType.AD_LEVELS, "2", "old").get(2);
        assertEquals(1, adLevels.size());
        assertEquals("فوری", adLevels.get(0).getTitle());
        assertEquals(3, ((List<AdCategory>) fetch(AdListType.AD_LEVELS, "2", "new").get(2)).size());
        // USER_LEVELS takes a token instead of email and password. Its second level allows 5 ads.
        List<Object> userLevels = fetch(AdListType.USER_LEVELS, "token-ali");
        assertEquals("onUserLevelsReceived", userLevels.get(0));
        assertEquals(5, ((List<ExtraItem>) userLevels.get(2)).get(1).getAdLimit());

        List<Object> notifications = fetch(AdListType.NOTS_LIST);
        assertEquals(Arrays.asList("onNotificationsReceived", SUCCESS), notifications.subList(0, 2));
        assertEquals(2, ((List<?>) notifications.get(2)).size());
        NotificationItem item = (NotificationItem) fetch(AdListType.NOT_DETAILS, "2").get(2);
        // The content arrives with its HTML still escaped as entities; the task does not decode
        // it.
        assertTrue(item.getContent().startsWith("&lt;p&gt;"));
    }

    @Test
    public void offlineWrongCredentialsAndUnknownAdsFailWithoutACrash() throws Exception {
        // In OFFLINE mode the callback still arrives, carrying FAIL and a count of 0.
        task(AdListType.ADS_COUNT, NetworkMode.OFFLINE).execute();
        assertEquals(Arrays.asList("onCountReceived", FAIL, 0), next());
        // A wrong password gives FAIL with a null payload, not an empty list.
        assertEquals(Arrays.asList("onParkingLoaded", FAIL, null), fetch(AdListType.USER_PARKING, "ali@example.com", "wrong"));
        assertEquals(Arrays.asList("onDetailsReceived", FAIL, null), fetch(AdListType.AD_DETAILS, "99"));
        AdDetailsFetchTask cancelled = task(AdListType.ADS_LIST, NetworkMode.ONLINE);
        // The task is cancelled before it runs. The next() that follows must return NOT_DETAILS's
        // callback, which shows the cancelled task delivered nothing.
        cancelled.cancel();
        cancelled.execute("0", "20");
        assertEquals("onNotificationReceived", fetch(AdListType.NOT_DETAILS, "1").get(0));
    }
}
