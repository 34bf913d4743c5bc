/*
 * RecyclerView adapter for the home grid of saved app entries, laid out three per row, where a
 * null item is an "add app" placeholder slot. The caller's list is changed in place, and the
 * constructor and every add or remove run padWithEmptySlots to fix the number of placeholders.
 * Each filled slot is bound to its installed package's icon and label plus a country flag. Taps
 * and long taps go to an ItemClickListener by adapter position.
 */
package mobi.melvevo.cloudvpn.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.Dsgstudio.vpnpro.wowvpn.R;

import java.util.ArrayList;

import mobi.melvevo.cloudvpn.database.ApplicationObject;
import mobi.melvevo.cloudvpn.resources.DrawableResolver;

class LauncherAdapter extends RecyclerView.Adapter {
    private ArrayList<ApplicationObject> items;

    private Context context;

    private PackageManager packageManager;

    private ItemClickListener listener;

    /**
     * The caller's list is kept and padded directly, so the caller's list also gains the null
     * slots.
     */
    LauncherAdapter(Context context, ArrayList<ApplicationObject> items) {
        this.items = items;
        this.context = context;
        this.packageManager = context.getPackageManager();
        padWithEmptySlots(false);
    }

    void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Example: with 3 apps plus 3 nulls, removing one app leaves 5 items; 1 null is added to reach
     * 6 with 4 nulls, and since 4 > 3 the last three are removed, leaving 2 apps and 1 null. With
     * 3 apps and no nulls, three nulls are added for 6 items.
     */
    private void padWithEmptySlots(boolean notify) {
        //Pad the list up to a multiple of three
        int remainder = items.size() % 3;
        if (remainder != 0) {
            for (int i = 0; i < 3 - remainder; i++) {
                items.add(null);
            }
        }

        //Keep a row of empty slots at the end, dropping one if there are too many
        int countNull = 0;
        for (ApplicationObject object : items) {
            if (object == null) {
                countNull++;
            }
        }

        if (countNull == 0) {
            for (int i = 0; i < 3; i++) {
                items.add(null);
            }
        } else if (countNull > 3) {
            for (int i = 0; i < 3; i++) {
                items.remove(items.size() - 1);
            }
        }

        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null both past the end and for placeholder slots, so callers cannot tell the two
     * apart.
     */
    ApplicationObject getItemAt(int position) {
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Fills the first null slot in place so other items keep their positions. The entry is
     * appended only when there is no null slot. Padding then runs with a full redraw.
     */
    void addItem(ApplicationObject applicationObject) {
        boolean replaced = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == null) {
                items.remove(i);
                items.add(i, applicationObject);
                replaced = true;
                break;
            }
        }

        if (!replaced) {
            items.add(applicationObject);
        }
        padWithEmptySlots(true);
    }

    /**
     * Later items shift up by one before padding. A position outside the list throws
     * IndexOutOfBoundsException.
     */
    public void removeAt(int position) {
        items.remove(position);
        padWithEmptySlots(true);
    }

    /**
     * Matches by id and skips null slots. Only the first match is removed, and an id that is not
     * found changes nothing.
     */
    public void removeItem(ApplicationObject applicationObject) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null && items.get(i).getId() == applicationObject.getId()) {
                removeAt(i);
                break;
            }
        }
    }

    /**
     * Only notifies the adapter; the stored item is not replaced, so the row is rebound from the
     * object already at that index.
     */
    public void updateItem(ApplicationObject applicationObject) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null && items.get(i).getId() == applicationObject.getId()) {
                notifyItemChanged(i, applicationObject);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLauncherViewHolder((LauncherViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLauncherViewHolder(parent, viewType);
    }

    public LauncherViewHolder createLauncherViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_launcher_by_vpn, parent, false);
        return new LauncherViewHolder(v, listener);
    }

    /**
     * A null slot and a package that is no longer installed both show the placeholder icon and
     * "add app" text with the flag hidden. Every branch sets all three views, so a recycled holder
     * keeps none of its old content.
     */
    public void bindLauncherViewHolder(LauncherViewHolder holder, int position) {
        ApplicationObject applicationObject = items.get(position);
        if (applicationObject != null) {
            try {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(applicationObject.getPackageName(), 0);
                holder.icon.setImageDrawable(appInfo.loadIcon(packageManager));
                holder.title.setText(appInfo.loadLabel(packageManager));
                holder.flagLayout.setVisibility(View.VISIBLE);
                holder.flag.setImageResource(DrawableResolver.getFlagResourceId(context, applicationObject.getCountryShort()));
            } catch (PackageManager.NameNotFoundException e) {
                holder.icon.setImageResource(R.drawable.ic_app_icon_placeholder);
                holder.title.setText(R.string.add_app);
                holder.flagLayout.setVisibility(View.GONE);
                e.printStackTrace();
            }
        } else {
            holder.icon.setImageResource(R.drawable.ic_app_icon_placeholder);
            holder.title.setText(R.string.add_app);
            holder.flagLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The listener is copied in when the holder is created, so setListener only reaches holders
     * created after it is called.
     */
    static class LauncherViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ItemClickListener listener;
        TextView title;
        ImageView icon;
        ImageView flag;
        View flagLayout;

        LauncherViewHolder(final View itemView, @Nullable ItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            icon = itemView.findViewById(R.id.item_app_launcher_icon);
            title = itemView.findViewById(R.id.item_app_launcher_title);
            flag = itemView.findViewById(R.id.item_app_launcher_flag);
            flagLayout = itemView.findViewById(R.id.item_app_launcher_flag_layout);
            itemView.findViewById(R.id.item_root).setOnClickListener(this);
            itemView.findViewById(R.id.item_root).setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
                // changing, and it is passed on unchanged.
                listener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // The long press is reported as handled only when a listener exists; otherwise the
            // event is left to other handlers.
            if (listener != null) {
                listener.onItemLongClick(view, getAdapterPosition());
                return true;
            }
            return false;
        }
    }

    interface ItemClickListener {
        void onItemClick(View view, int adapterPosition);

        void onItemLongClick(View view, int adapterPosition);
    }
}
