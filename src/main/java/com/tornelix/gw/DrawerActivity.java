/*
 * Abstract base for screens that show one content fragment inside a navigation drawer. onCreate
 * first runs the crash-reporting setup inherited from CrashReportActivity. It then inflates
 * activity_empty, fills the drawer list from AppUtils.navMenuItems and wires the logo and list
 * clicks. Subclasses supply the content through createContentFragment, which is only called on a
 * fresh start.
 */
package com.tornelix.gw;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tornelix.driverprovider.R;
import com.tornelix.gw.activity.CompanyInfoActivity;
import com.tornelix.gw.utils.AppUtils;

public abstract class DrawerActivity extends CrashReportActivity {
    private DrawerLayout drawerLayout;
    ListView menuList;
    LinearLayout logoLayout;

    /**
     * Called only when there is no saved state; the returned fragment is added to the flRoot
     * container with its toString() as the tag.
     */
    protected abstract Fragment createContentFragment();

    private Fragment currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Mode 1 is DrawerLayout's locked-closed mode, so the user cannot swipe the drawer open.
        drawerLayout.setDrawerLockMode(1);
        menuList = (ListView) findViewById(R.id.lst_menu_items);
        AppUtils.NavMenuAdapter navMenuAdapter = new AppUtils.NavMenuAdapter(this, AppUtils.navMenuItems);
        menuList.setAdapter(navMenuAdapter);
        logoLayout = (LinearLayout) findViewById(R.id.llMenuLogo);
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), CompanyInfoActivity.class));
                drawerLayout.closeDrawers();
            }
        });
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Navigation for the tapped row is handed to AppUtils with the row position and
                // the drawer layout.
                AppUtils.navigateToMenuItem(DrawerActivity.this, i, drawerLayout);
            }
        });
        // After a recreation the fragment manager restores the earlier fragment itself, so adding
        // one here would stack a second copy; currentFragment stays null in that case.
        if (savedInstanceState == null) {
            currentFragment = createContentFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.flRoot, currentFragment, currentFragment.toString())
                    .commit();
        }
    }
}
