/*
 * Robolectric tests of the settings dialog opened from the tracking map's menu. openSettings
 * closes the booking list, clicks the menu item and returns the list inside the fragment tagged
 * TAG_DLG_SETTING. rows fetches that list again whenever a test needs to read rows after a change.
 * clickRow, findList and navigateUp drive rows, popups and the toolbar's up button, and
 * AppDriver.idle runs the work each click queued. The tests cover the five rows, changing the
 * upload interval, and the confirmed logout that clears the stored session and opens login.
 */
package com.miraria.trackcargps.ui.settings;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miraria.trackcargps.AppDriver;
import com.miraria.trackcargps.R;
import com.miraria.trackcargps.ServerTest;
import com.miraria.trackcargps.common.AppPreferences;
import com.miraria.trackcargps.component.map.MyMapGSMView;
import com.miraria.trackcargps.service.tracking.storage.ConfigCountryRepository;
import com.miraria.trackcargps.ui.home.TrackingMapActivity;
import com.miraria.trackcargps.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTest {

    /** Opens the settings screen from the map menu, once the booking list is closed. */
    private ListView openSettings(TrackingMapActivity map) {
        // The booking list is dismissed first, before the settings menu item is clicked.
        bookingDialog(map).dismiss();
        shadowOf(map).clickMenuItem(R.id.menu_setting);
        AppDriver.idle();
        return rows(map);
    }

    private static ListView rows(TrackingMapActivity map) {
        // populateItems has the shadow build the adapter's rows as children, so getChildAt returns
        // them.
        ListView list = map.getSupportFragmentManager().findFragmentByTag("TAG_DLG_SETTING").getView().findViewById(R.id.lv_setting_menu);
        shadowOf(list).populateItems();
        return list;
    }

    private static void clickRow(ListView list, int position) {
        // The position is also passed as the item id.
        list.performItemClick(list.getChildAt(position), position, position);
        AppDriver.idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof check is in the loop condition, so a view that isn't a group has no
        // children to search. The search is depth first and returns the first ListView it meets,
        // or null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static void navigateUp(Toolbar toolbar) {
        // Every ImageButton child of the toolbar is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AppDriver.idle();
    }

    @Test
    public void theListShowsEachSettingAndTheIntervalMenuChangesIt() {
        TrackingMapActivity map = readyMap();
        ListView list = openSettings(map);
        // Five rows are expected: upload interval, simple map, country, system settings and about.
        // The interval starts at 5m.
        assertEquals(5, list.getCount());
        assertEquals("Upload interval", AppDriver.text(list.getChildAt(0), R.id.tv_title));
        assertEquals("5m", AppDriver.text(list.getChildAt(0), R.id.tv_description));
        assertEquals("Simple map", AppDriver.text(list.getChildAt(1), R.id.tv_title));
        assertEquals("Country", AppDriver.text(list.getChildAt(2), R.id.tv_title));
        assertEquals("Vietnam", AppDriver.text(list.getChildAt(2), R.id.tv_description));
        assertEquals(R.drawable.ic_flag_vietnam,
                shadowOf(((ImageView) list.getChildAt(2).findViewById(R.id.imv_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("System settings", AppDriver.text(list.getChildAt(3), R.id.tv_title));
        assertEquals("About", AppDriver.text(list.getChildAt(4), R.id.tv_title));

        clickRow(list, 0);
        ListView popup = findList(shadowOf(driver.app).getLatestPopupWindow().getContentView());
        shadowOf(popup).populateItems();
        assertEquals("2 min", AppDriver.texts(popup.getChildAt(0)).get(0));
        // Picking the first popup entry, "2 min", stores 120000 ms, which is 2 × 60 × 1000. The
        // row then reads "2m" once rows re-fetches the list.
        popup.performItemClick(popup.getChildAt(0), 0, 0);
        AppDriver.idle();
        assertEquals(120000, AppPreferences.getInterval());
        assertEquals("2m", AppDriver.text(rows(map).getChildAt(0), R.id.tv_description));
    }

    @Test
    public void simpleMapCountrySystemSettingsAndAboutRowsDoTheirJobs() {
        TrackingMapActivity map = readyMap();
        ListView list = openSettings(map);

        ((SwitchCompat) list.getChildAt(1).findViewById(R.id.imv_toggle)).setChecked(true);
        assertTrue(AppPreferences.isSimpleMap());
        assertTrue(((MyMapGSMView) map.findViewById(R.id.mapView)).isTilesScaledToDpi());

        clickRow(list, 2);
        View download = map.getSupportFragmentManager().findFragmentByTag("TAG_DLG_DOWNLOADING").getView();
        RecyclerView countries = download.findViewById(R.id.recycle_view);
        // The country list fills in later, so the test waits for rows. The first row, Vietnam,
        // must show as selected.
        AppDriver.await("the countries", () -> countries.getChildCount() > 0);
        assertEquals(View.VISIBLE, countries.getChildAt(0).findViewById(R.id.imv_selected).getVisibility());
        navigateUp(download.findViewById(R.id.toolBar));
        // Going up from the country dialog must remove its fragment.
        assertNull(map.getSupportFragmentManager().findFragmentByTag("TAG_DLG_DOWNLOADING"));

        clickRow(rows(map), 3);
        Intent settings = shadowOf(driver.app).getNextStartedActivity();
        // The system settings row must open the app's own details page, identified by its package
        // URI.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.miraria.trackcargps", settings.getDataString());

        clickRow(rows(map), 4);
        View about = map.getSupportFragmentManager().findFragmentByTag("TAG_DLG_SETTING_ABOUT").getView();
        assertEquals("About", ((Toolbar) about.findViewById(R.id.toolBar)).getTitle().toString());
        navigateUp(about.findViewById(R.id.toolBar));
        assertNull(map.getSupportFragmentManager().findFragmentByTag("TAG_DLG_SETTING_ABOUT"));
    }

    @Test
    public void logoutAsksThenWipesEverythingAndOpensLogin() {
        // A booking is started here, so logout has a running tracking to stop. The booking list is
        // left open, and the settings menu item is clicked over it.
        TrackingMapActivity map = startFirstBooking();
        bookingDialog(map);
        shadowOf(map).clickMenuItem(R.id.menu_setting);
        AppDriver.idle();
        Toolbar toolbar = map.getSupportFragmentManager().findFragmentByTag("TAG_DLG_SETTING").getView().findViewById(R.id.toolBar_settings);
        toolbar.getMenu().performIdentifierAction(R.id.logout, 0);
        AppDriver.idle();

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to log out?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        // Confirming must clear the session, the tracking start id, the extracted country and the
        // stored countries. It must also send the stop-tracking intent, finish the map and start
        // login.
        assertFalse(AppPreferences.hasSession());
        assertEquals("", AppPreferences.getTrackingStartId());
        assertEquals("", AppPreferences.getCountryExtracted());
        assertNull(ConfigCountryRepository.getInstance().getAllCountries(map));
        assertTrue(serviceSent("ACTION_STOP_TRACK_GPS"));
        assertTrue(map.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
    }
}
