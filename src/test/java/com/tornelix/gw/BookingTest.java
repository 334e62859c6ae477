package com.tornelix.gw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.tornelix.driverprovider.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import bookingserver.Store;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppRun.RealTabHost.class, AppRun.RealTabSpec.class, AppRun.NoGeocoder.class})
public class BookingTest {
    static Activity signIn(String email) {
        Activity book = AppRun.signIn(email);
        Location here = new Location("gps");
        here.setLatitude(40.7484);
        here.setLongitude(-73.9857);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) book.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        return book;
    }

    /** Opens the screen that a tap on view id starts, as the user would. */
    static Activity open(Activity from, int id) {
        AppRun.click(from, id);
        return AppRun.next();
    }

    /** Hands the child's result back to the screen that started it, as the framework does. */
    static void back(Activity from, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppRun.settle();
    }

    static void save(Activity screen, int menuId) {
        shadowOf(screen).clickMenuItem(menuId);
        AppRun.settle();
    }

    /** Types an address on the address screen that a tap on row opens and saves it. */
    static void address(Activity from, int row, String text) {
        Activity pick = open(from, row);
        AppRun.type(pick, R.id.etAddress1, text);
        save(pick, R.id.menu_save);
        back(from, pick);
    }

    static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static android.view.View value(android.view.ViewGroup rows, int i) {
        return ((android.view.ViewGroup) ((android.view.ViewGroup) rows.getChildAt(i)).getChildAt(0)).getChildAt(1);
    }

    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        Activity book = signIn("j9@example.com");
        address(book, R.id.llPickupLocation, "350 5th Avenue, New York");
        address(book, R.id.llDropoffLocation, "Times Square");
        System.out.println("P " + ((TextView) book.findViewById(R.id.tvPickupLocationData)).getText());
        System.out.println("D " + ((TextView) book.findViewById(R.id.tvDropoffLocationData)).getText());
        System.out.println("N " + ((TextView) book.findViewById(R.id.etPassengerFirstName)).getText());
        Activity prf = open(book, R.id.llProviderFields);
        android.widget.LinearLayout rows = prf.findViewById(R.id.llPFMain);
        System.out.println("PRF " + prf.getTitle() + " rows " + rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) System.out.println(" row id " + rows.getChildAt(i).getId() + " tag " + rows.getChildAt(i).getTag() + " " + rows.getChildAt(i).getClass());
        ((TextView) value(rows, 0)).setText("PO-77");
        AppRun.click(prf, 2);
        Activity lst = AppRun.next();
        android.widget.ListView lv = lst.findViewById(android.R.id.list);
        System.out.println("LIST " + lst.getTitle() + " " + lv.getCount());
        shadowOf(lv).performItemClick(1);
        back(prf, lst);
        AppRun.click(prf, 3);
        android.widget.Spinner sp = prf.findViewById(R.id.spinner1);
        System.out.println("SPIN " + sp.getCount());
        sp.setSelection(2);
        AppRun.settle();
        for (int i = 0; i < 3; i++) System.out.println(" val " + ((TextView) value(rows, i)).getText());
        save(prf, R.id.menu_save);
        back(book, prf);
        System.out.println("PRFTEXT " + ((TextView) book.findViewById(R.id.tvProviderFieldsData)).getText());
        Activity vehX = null;
        Activity veh = open(book, R.id.llVehicleType);
        android.widget.ListView list = veh.findViewById(android.R.id.list);
        android.widget.ListView share = veh.findViewById(R.id.lvShuttleShareOptions);
        System.out.println("VEH " + list.getCount() + " share " + share.getVisibility() + " " + (share.getAdapter() == null ? 0 : share.getAdapter().getCount()));
        for (int i = 0; i < list.getCount(); i++) System.out.println(" row " + i + " " + ((com.tornelix.gw.model.VehicleType) list.getAdapter().getItem(i)).getName() + " rate " + ((com.tornelix.gw.model.VehicleType) list.getAdapter().getItem(i)).rate);
        shadowOf(list).performItemClick(1);
        AppRun.settle();
        back(book, veh);
        System.out.println("VEHTEXT " + ((TextView) book.findViewById(R.id.tvVehicleTypeData)).getText());
        Activity pay = open(book, R.id.llPaymentInfo);
        System.out.println("PAY " + pay + " " + ((TextView) pay.findViewById(R.id.tvCurrentPaymentMethod)).getText());
        AppRun.click(pay, R.id.llPaymentMethod);
        AlertDialog methods = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("METHODS " + methods.getListView().getCount());
        methods.getListView().setItemChecked(1, true);
        methods.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        System.out.println("PAY2 " + ((TextView) pay.findViewById(R.id.tvCurrentPaymentMethod)).getText());
        save(pay, R.id.menu_done);
        back(book, pay);
        System.out.println("PAYTEXT " + ((TextView) book.findViewById(R.id.tvPaymentInfoData)).getText());
        AppRun.click(book, R.id.btnBookRide);
        System.out.println("DIALOG " + dialogText());
        System.out.println("RIDES " + AppRun.server().store.rides.keySet());
        for (Store.Ride r : AppRun.server().store.rides.values()) System.out.println(r.f + "\n" + r.pickup + "\n" + r.dropoff + "\n" + r.stops + " " + r.fields.size()); for (Store.Ride r : AppRun.server().store.rides.values()) for (String[] f : r.fields) System.out.println(java.util.Arrays.toString(f));
    }
    @Test
    public void exploreRate() {
        ShadowLog.stream = System.out;
        Activity book = signIn("j16@example.com");
        android.widget.ListView menu = book.findViewById(R.id.lst_menu_items);
        int pos = -1;
        for (int i = 0; i < com.tornelix.gw.utils.AppUtils.navMenuItems.size(); i++) if (com.tornelix.gw.utils.AppUtils.navMenuItems.get(i).getIconName().equals("get_rate")) pos = i;
        System.out.println("MENU " + menu.getCount() + " pos " + pos);
        shadowOf(menu).performItemClick(pos);
        AppRun.settle();
        Activity rate = AppRun.next();
        System.out.println("RATE " + rate);
        address(rate, R.id.llPickupLocation, "350 5th Avenue, New York");
        address(rate, R.id.llDropoffLocation, "Times Square");
        System.out.println("RATE TEXT " + ((TextView) rate.findViewById(R.id.tvRate)).getText() + " | " + ((TextView) rate.findViewById(R.id.tvRateDisclaimer)).getText() + " | " + ((TextView) rate.findViewById(R.id.tvRateRideDescription)).getText());
        System.out.println("DIALOG " + dialogText());
        com.tornelix.gw.fragments.RateLookupFragment f = (com.tornelix.gw.fragments.RateLookupFragment) ((android.support.v4.app.FragmentActivity) rate).getSupportFragmentManager().findFragmentById(R.id.flRoot);
        com.tornelix.gw.model.Trip t = f.buildRateRequest().getRideDetails();
        System.out.println("TRIP " + t.getPickup().getCoordinate().getLatitude() + "," + t.getPickup().getCoordinate().getLongitude() + " -> " + t.getDropoff().getCoordinate().getLatitude() + "," + t.getDropoff().getCoordinate().getLongitude() + " dist " + t.getRouteEstimateDistanceMeters() + " dur " + t.getRouteEstimateDurationSeconds());
        Activity vv = open(rate, R.id.llVehicleType);
        android.widget.ListView vl = vv.findViewById(android.R.id.list);
        for (int i = 0; i < vl.getCount(); i++) { android.view.View row = vl.getAdapter().getView(i, null, vl); System.out.println(" vrow " + ((TextView) row.findViewById(R.id.tvTitle)).getText() + " " + ((TextView) row.findViewById(R.id.tvRate)).getText()); }
        shadowOf(vl).performItemClick(2);
        back(rate, vv);
        System.out.println("RATE TEXT2 " + ((TextView) rate.findViewById(R.id.tvRate)).getText() + " | " + ((TextView) rate.findViewById(R.id.tvRateDisclaimer)).getText() + " | " + ((TextView) rate.findViewById(R.id.tvRateRideDescription)).getText());
        Activity book2 = open(rate, R.id.btnBookRide);
        System.out.println("BOOK2 " + book2 + " " + ((TextView) book2.findViewById(R.id.tvPickupLocationData)).getText() + " veh " + ((TextView) book2.findViewById(R.id.tvVehicleTypeData)).getText());
    }
    @Test
    public void exploreAirport() {
        ShadowLog.stream = System.out;
        Activity book = signIn("j11@example.com");
        Activity pick = open(book, R.id.llPickupLocation);
        AppRun.click(pick, R.id.btnAirport);
        Activity air = AppRun.next();
        System.out.println("AIR " + air + " " + (air == null ? "" : air.getTitle()));
        android.widget.ListView al = air.findViewById(R.id.lvAirportAirlines);
        System.out.println("AIRPORTS " + al.getCount());
        for (int i = 0; i < Math.min(4, al.getCount()); i++) System.out.println(" ap " + ((com.tornelix.gw.entity.AddressFormatter) al.getAdapter().getItem(i)).getCode());
        AppRun.type(air, R.id.etSearch, "JFK");
        AppRun.click(air, R.id.btnDone);
        back(pick, air);
        System.out.println("AIRPORT TEXT " + ((TextView) pick.findViewById(R.id.tvEditAirport)).getText());
        Activity aln = open(pick, R.id.llEditAirline);
        android.widget.ListView ll = aln.findViewById(R.id.lvAirportAirlines);
        System.out.println("AIRLINES " + ll.getCount() + " " + aln.getTitle());
        shadowOf(ll).performItemClick(0);
        AppRun.settle();
        back(pick, aln);
        System.out.println("AIRLINE TEXT " + ((TextView) pick.findViewById(R.id.tvEditAirline)).getText());
        AppRun.type(pick, R.id.etFlightNumber, "123");
        try { Thread.sleep(1500); } catch (InterruptedException e) { }
        AppRun.settle();
        System.out.println("FLIGHT " + pick.findViewById(R.id.llFlightInfo).getVisibility() + " " + ((TextView) pick.findViewById(R.id.tvFlightInfo)).getText());
        System.out.println("MEET vis " + pick.findViewById(R.id.llMeetPointMain).getVisibility());
        AppRun.click(pick, R.id.llMeetPointMain);
        System.out.println("DIALOG " + dialogText());
        save(pick, R.id.menu_save);
        System.out.println("DIALOG " + dialogText() + " finishing " + pick.isFinishing());
        if (pick.isFinishing()) { System.out.println(shadowOf(pick).getResultIntent().getExtras()); back(book, pick); }
        System.out.println("P " + ((TextView) book.findViewById(R.id.tvPickupLocationData)).getText());
    }
    @Test
    public void exploreLinked() {
        ShadowLog.stream = System.out;
        signIn("amy@j14.example");
        for (Store.User u : AppRun.server().store.users.values()) if (u.email.equals("amy@j14.example")) { u.firstName = "Amy"; u.lastName = "Ray"; }
        Activity book = signIn("bob@j14.example");
        android.widget.Spinner sp = book.findViewById(R.id.spBooker);
        System.out.println("SPIN " + sp.getCount() + " " + sp.getAdapter().getItem(2));
        sp.setSelection(2);
        AppRun.settle();
        System.out.println("NAMES " + ((TextView) book.findViewById(R.id.etPassengerFirstName)).getText() + " " + ((TextView) book.findViewById(R.id.etPassengerLastName)).getText() + " pay " + ((TextView) book.findViewById(R.id.tvPaymentInfoData)).getText());
        System.out.println("DIALOG " + dialogText());
    }
    static String extras(Activity pick) {
        android.os.Bundle b = shadowOf(pick).getResultIntent() == null ? null : shadowOf(pick).getResultIntent().getExtras();
        return b == null ? "NONE" : b.getString("BUILDING_NUMBER_ON_MAP") + " " + b.getString("STREET_ON_MAP") + " " + b.getString("CITY_ON_MAP") + " " + b.getString("LANDMARK_NAME_ON_MAP") + " " + b.get("COORDINATE");
    }

    @Test
    public void exploreAddress() {
        ShadowLog.stream = System.out;
        Activity book = signIn("j10@example.com");
        Store.User me = null;
        for (Store.User u : AppRun.server().store.users.values()) if (u.email.equals("j10@example.com")) me = u;
        java.util.Map<String, String> home = me.locations.get("Home");
        home.put("LocationGeoType", "0"); home.put("BuildingNumber", "11"); home.put("StreetName", "Wall Street"); home.put("City", "New York"); home.put("StateProvince", "NY"); home.put("PostalCode", "10005"); home.put("CountryCode", "US"); home.put("Latitude", "40.706877"); home.put("Longitude", "-74.01126");
        // suggestions
        Activity pick = open(book, R.id.llPickupLocation);
        AutoCompleteTextView addr = pick.findViewById(R.id.etAddress1);
        addr.requestFocus();
        addr.setText("Empire");
        AppRun.settle();
        System.out.println("POPUP " + addr.isPopupShowing() + " n " + addr.getAdapter().getCount());
        System.out.println("FOCUS " + addr.hasFocus() + " wf " + addr.hasWindowFocus() + " attached " + addr.isAttachedToWindow() + " enough " + addr.enoughToFilter());
        if (!addr.isPopupShowing()) addr.showDropDown();
        System.out.println("POPUP2 " + addr.isPopupShowing());
        android.view.View content = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        System.out.println("CONTENT " + content);
        android.widget.ListView dl = content instanceof android.widget.ListView ? (android.widget.ListView) content : (android.widget.ListView) ((android.view.ViewGroup) content).getChildAt(0);
        shadowOf(dl).performItemClick(0);
        System.out.println("AFTERCLICK dlg " + dialogText() + " count " + dl.getCount() + " item " + dl.getItemAtPosition(0));
        AppRun.settle();
        System.out.println("TEXT " + addr.getText());
        save(pick, R.id.menu_save);
        System.out.println("SUGG " + pick.isFinishing() + " " + extras(pick) + " dlg " + dialogText());
        // current position
        pick = open(book, R.id.llDropoffLocation);
        AppRun.click(pick, R.id.btnCurrentPos);
        System.out.println("CUR TEXT " + ((TextView) pick.findViewById(R.id.etAddress1)).getText());
        save(pick, R.id.menu_save);
        System.out.println("CUR " + pick.isFinishing() + " " + extras(pick));
        // favourite
        pick = open(book, R.id.llDropoffLocation);
        AppRun.click(pick, R.id.btnFavorite);
        AlertDialog fav = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("FAV n " + fav.getListView().getCount() + " " + fav.getListView().getAdapter().getItem(0));
        fav.getListView().setItemChecked(0, true);
        fav.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        System.out.println("FAV TEXT " + ((TextView) pick.findViewById(R.id.etAddress1)).getText());
        save(pick, R.id.menu_save);
        System.out.println("FAV " + pick.isFinishing() + " " + extras(pick));
        // recent
        me.recentLocations.add(new java.util.LinkedHashMap<>(home));
        me.recentLocations.get(0).put("LocationLabel", "11 Wall Street");
        pick = open(book, R.id.llDropoffLocation);
        System.out.println("RECENT btn " + pick.findViewById(R.id.btnRecentLocations).getVisibility());
        AppRun.click(pick, R.id.btnRecentLocations);
        System.out.println("RECENT shown " + shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }
}
