/*
 * Adapter for a list or dialog showing one row per location, with the country's long name and its
 * flag. A null list is replaced by an empty one, so every count and lookup works on a list. The
 * location dialogs use it with the tapped index mapping into the same list they passed in.
 */
package mobi.melvevo.cloudvpn.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Dsgstudio.vpnpro.wowvpn.R;

import java.util.ArrayList;
import java.util.List;

import mobi.melvevo.cloudvpn.database.LocationObject;
import mobi.melvevo.cloudvpn.resources.DrawableResolver;

public class LocationAdapter extends BaseAdapter {
    Context context;
    List<LocationObject.LocationDetail> locations;

    /**
     * Every row reports id 0, so callers identify rows by position only.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return getLocation(position);
    }

    public LocationAdapter(Context context, List<LocationObject.LocationDetail> locations) {
        this.context = context;
        this.locations = locations;
        if (this.locations == null) {
            this.locations = new ArrayList<>();
        }
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    public LocationObject.LocationDetail getLocation(int position) {
        return locations.get(position);
    }

    /**
     * Rows are recycled: a new view is inflated only when convertView is null, and its holder is
     * kept in the view's tag. Both views are set on every call, so a reused row shows the current
     * location.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocationObject.LocationDetail location = locations.get(position);
        LocationViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_server, parent, false);
            holder = new LocationViewHolder();
            holder.text = convertView.findViewById(R.id.item_server_text);
            holder.flag = convertView.findViewById(R.id.item_server_flag);
            convertView.setTag(holder);
        } else {
            holder = (LocationViewHolder) convertView.getTag();
        }
        holder.text.setText(location.getCountryLong());
        holder.flag.setImageResource(DrawableResolver.getFlagResourceId(context, location.getCountryShort()));
        return convertView;
    }

    public static class LocationViewHolder {
        public TextView text;

        public ImageView flag;
    }
}
