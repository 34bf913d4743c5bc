/*
 * Builds the navigation drawer's menu: onCreateView inflates the layout, binds its views and sends
 * every item's click to onClick. onClick runs that item's action on the host activity and then
 * closes the drawer. The host must be a MainActivity, which also calls setupDrawer with its
 * DrawerLayout and toolbar. That call supplies the drawerLayout and drawerView that closeDrawer
 * uses, so it has to run before any item is clicked. Items that open other apps log a failure
 * instead of crashing when no app can handle the link.
 */
package mobi.melvevo.cloudvpn.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.Dsgstudio.vpnpro.wowvpn.R;

import mobi.melvevo.cloudvpn.resources.AppInfo;
import mobi.melvevo.cloudvpn.resources.Links;
import mobi.melvevo.cloudvpn.setting.FAQActivity;
import mobi.melvevo.cloudvpn.setting.SettingsActivity;

public class FragmentNavigationDrawer extends Fragment implements View.OnClickListener {

    private MainActivity activity;

    @BindView(R.id.drawer_user_layout)
    View userLayout;

    @BindView(R.id.drawer_notification)
    View userNotification;

    @BindView(R.id.drawer_notification_count)
    TextView userNotificationCount;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private View drawerView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Unchecked cast: hosting this fragment in any other activity throws ClassCastException
      // here. The reference is kept for the click actions and for setupDrawer.
      activity = (MainActivity) getActivity();
      View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Fills the @BindView fields through FragmentNavigationDrawer_ViewBinding. Those fields
        // are null until this runs, so the listener and text calls below must come after it.
        ButterKnife.bind(this, view);
      userNotification.setOnClickListener(this);

        // Every item listed here shares this fragment as its listener, and onClick tells them
        // apart by view id.
        view.findViewById(R.id.drawer_server).setOnClickListener(this);
        view.findViewById(R.id.drawer_buy_vip).setOnClickListener(this);
        view.findViewById(R.id.drawer_free_vip).setOnClickListener(this);
        view.findViewById(R.id.drawer_improve).setOnClickListener(this);
        view.findViewById(R.id.drawer_rate_us).setOnClickListener(this);
        view.findViewById(R.id.drawer_like_us).setOnClickListener(this);
        view.findViewById(R.id.drawer_setting).setOnClickListener(this);
        view.findViewById(R.id.drawer_faq).setOnClickListener(this);
        // The view bound as versionName shows the version name that AppInfo reports.
        versionName.setText(AppInfo.getVersionName(getActivity()));

        return view;
    }

    @Override
    public void onClick(View view) {
        // Read on every click but used only by the rate-us case to build the store link.
        String appPackageName = getActivity().getApplicationContext().getPackageName(); // getPackageName() from Context or Activity object
        switch (view.getId()) {
            // Each case ends by closing the drawer; the notification and buy-vip cases do nothing
            // else.
            case R.id.drawer_notification:
              closeDrawer();
                break;
            case R.id.drawer_server:
              // Opens the location picker over the activity's cached list; a failure there is only
              // logged by showCachedLocations.
              activity.showCachedLocations();
              closeDrawer();
                break;
            case R.id.drawer_buy_vip:
                closeDrawer();
                break;
            case R.id.drawer_improve:
              AppInfo.sendFeedback(activity);
              closeDrawer();
                break;
            case R.id.drawer_rate_us:
              // The market scheme needs an app that handles it; with none installed the failure is
              // logged, as in openLink.
              try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
              } catch (ActivityNotFoundException e) {
                AppLogger.log(this, Log.getStackTraceString(e));
              }
              closeDrawer();
                break;
            case R.id.drawer_like_us:
              openLink();
              closeDrawer();
                break;
            case R.id.drawer_setting:
              Intent intent = new Intent(activity, SettingsActivity.class);
              startActivity(intent);
              closeDrawer();
              break;
            case R.id.drawer_faq:
              Intent faqIntent = new Intent(activity, FAQActivity.class);
              activity.startActivity(faqIntent);
              closeDrawer();
              break;
        }
    }
    /**
     * Opens the like-us address from Links in whichever app handles a view intent. Any exception,
     * such as no app for the link, is logged, and the click then only closes the drawer.
     */
    private void openLink(){
        try{
          String link = Links.getLikeUrl(activity);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(link));
            startActivity(i);
        }catch (Exception e){
            AppLogger.log(this, Log.getStackTraceString(e));
        }
    }

    @BindView(R.id.drawer_user_email)
    TextView versionName;
    /**
     * Requires setupDrawer to have run first, since drawerLayout and drawerView are only assigned
     * there.
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerView);
    }

    // Setup Drawer
    public void setupDrawer(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // The drawer view is looked up in the activity by the fragment's container id, so
        // closeDrawer closes the panel that holds this fragment.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // Ties the toolbar's home button to opening and closing the drawer. One string serves as
        // both the open and close description, and both overridden callbacks do nothing.
        drawerToggle = new ActionBarDrawerToggle(activity, this.drawerLayout, toolbar, R.string.app, R.string.app) {
            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        };

      // Registering the toggle lets it follow drawer slides, and syncState draws the toolbar icon
      // to match the drawer's current state.
      this.drawerLayout.addDrawerListener(drawerToggle);
      drawerToggle.syncState();
    }
}
