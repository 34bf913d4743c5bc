/*
 * Activity that lists launchable apps holding the INTERNET permission in a grid and lets the user
 * pick one together with a VPN country. Tapping an app opens a location dialog, and choosing a
 * location saves a new entry through ApplicationHelper.addApp, returns its id with RESULT_OK and
 * finishes. The app list is queried on a background thread and then handed to the adapter and
 * shown on the UI thread.
 */
package mobi.melvevo.cloudvpn.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.Dsgstudio.vpnpro.wowvpn.R;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VPNApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import mobi.melvevo.cloudvpn.database.ApplicationHelper;
import mobi.melvevo.cloudvpn.database.LocationObject;

public class SettingsAllowedApps extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private AppListAdapter adapter;
    private View loadingView;
    private GridView gridView;
    private VpnProfile vpnProfile;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Each grid item is the ActivityInfo of one launcher activity, and only its package name
        // is used.
        ActivityInfo appInfo = (ActivityInfo) parent.getItemAtPosition(position);

        // The location dialog opens only when the server list is cached; otherwise the tap does nothing.
        // The list shown is the data of the first entry.
        if (VPNApplication.getLocations() != null) {
            // The location dialog opens only when the server list is cached; otherwise the tap
            // does nothing. The list shown is the data of the first entry.
            showLocationDialog(appInfo.packageName, VPNApplication.getLocations().getData().get(0).getData());
        }
    }

    public void showLocationDialog(final String packageName, @Nullable final ArrayList<LocationObject.LocationDetail> locations) {
        // A null list means no dialog is shown and the tap has no effect.
        if (locations == null) {
            return;
        }
        new AlertDialog.Builder(this)
                .setAdapter(new LocationAdapter(this, locations), (dialog, which) -> saveSelectedLocation(packageName, locations, dialog, which))
                .show();
    }

    private void saveSelectedLocation(String packageName, ArrayList<LocationObject.LocationDetail> locations, DialogInterface dialog, int which) {
        LocationObject.LocationDetail selectedLocation = locations.get(which);

        Intent returnIntent = new Intent();
        // The "id" extra holds whatever addApp returns for the new entry, for the calling activity
        // to read.
        returnIntent.putExtra("id", ApplicationHelper.addApp(this, packageName, selectedLocation));
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.select_app);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.allowed_application_layout);
        gridView = findViewById(R.id.list_app);
        loadingView = findViewById(R.id.list_loading);
        adapter = new AppListAdapter(this, vpnProfile);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        // The empty view shows while the adapter count is 0, which is until the background load
        // has finished.
        gridView.setEmptyView(findViewById(R.id.loading_container));
        // The package query can be slow, so it runs off the main thread. loadLaunchableApps posts
        // the display step back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                adapter.loadLaunchableApps(SettingsAllowedApps.this);
            }
        }).start();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the activity without setting a result.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    static class AppViewHolder {
        View root;
        TextView title;
        ImageView icon;
        ActivityInfo info;

        /**
         * A new view gets a holder stored in its tag; a recycled view returns its stored holder.
         */
        static AppViewHolder getOrCreateHolder(LayoutInflater inflater, @Nullable View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.item_app_launcher, viewGroup, false);
                AppViewHolder viewHolder = new AppViewHolder();
                // bind view
                viewHolder.root = view;
                viewHolder.title = view.findViewById(R.id.item_app_launcher_title);
                viewHolder.icon = view.findViewById(R.id.item_app_launcher_icon);
                view.setTag(viewHolder);
                return viewHolder;
            } else {
                return (AppViewHolder) view.getTag();
            }
        }
    }

    class AppListAdapter extends BaseAdapter {
        private final PackageManager packageManager;
        private final LayoutInflater inflater;
        private Vector<ActivityInfo> apps;
        private Vector<ActivityInfo> visibleApps;


        AppListAdapter(Context context, VpnProfile vpnProfile) {
            this.packageManager = context.getPackageManager();
            SettingsAllowedApps.this.vpnProfile = vpnProfile;
            this.inflater = LayoutInflater.from(context);
            this.apps = new Vector<>();
            this.visibleApps = apps;
        }

        /**
         * Every launcher activity is listed separately, so a package with two launcher activities
         * appears twice. The list is filtered by INTERNET permission and sorted by display label,
         * then swapped in as a whole so getCount never sees a partial list.
         */
        private void loadLaunchableApps(Activity activity) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolveInfoList = this.packageManager.queryIntentActivities(mainIntent, 0);
            List<ActivityInfo> appInfo = new ArrayList<>();
            for (ResolveInfo info : resolveInfoList)
                appInfo.add(info.activityInfo);
            Vector<ActivityInfo> nextapps = new Vector<>();

            for (ActivityInfo app : appInfo) {
                if (this.packageManager.checkPermission(Manifest.permission.INTERNET, app.packageName) == PackageManager.PERMISSION_GRANTED)
                    nextapps.add(app);
            }

            Collections.sort(nextapps, new PackageItemInfo.DisplayNameComparator(this.packageManager));
            this.apps = this.visibleApps = nextapps;
            activity.runOnUiThread(() -> showList());
        }

        private void showList() {
            this.notifyDataSetChanged();
            SettingsAllowedApps.this.loadingView.setVisibility(View.GONE);
            SettingsAllowedApps.this.gridView.setVisibility(View.VISIBLE);
        }



        @Override
        public int getCount() {
            return this.visibleApps.size();
        }

        @Override
        public Object getItem(int position) {
            return this.visibleApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the package name's hash, so two activities of one package share an
            // id.
            return this.visibleApps.get(position).packageName.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppViewHolder holder = AppViewHolder.getOrCreateHolder(this.inflater, convertView, parent);
            holder.info = this.visibleApps.get(position);
            ActivityInfo appInfo = this.visibleApps.get(position);
            CharSequence label = appInfo.loadLabel(packageManager);
            // An empty label falls back to the package name, so no tile is left untitled.
            if (TextUtils.isEmpty(label))
                label = appInfo.packageName;
            holder.title.setText(label);
            holder.icon.setImageDrawable(appInfo.loadIcon(packageManager));
            return holder.root;
        }

    }
}
