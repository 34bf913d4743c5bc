/*
 * Builds one tutorial page from resource ids passed in through its argument bundle.
 */
package mobi.melvevo.cloudvpn.loading;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.Dsgstudio.vpnpro.wowvpn.R;

public class TutorialPageFragment extends Fragment {

    /**
     * Ids go into the argument Bundle, so they are still there when the system recreates the
     * fragment.
     */
    public static TutorialPageFragment newInstance(int icon, int titleId, int descriptionId) {

        TutorialPageFragment fragment = new TutorialPageFragment();

        Bundle args = new Bundle();
        args.putInt("icon", icon);
        args.putInt("title_id", titleId);
        args.putInt("desc_id", descriptionId);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_page_tutorial, container, false);
        // The keys read below must match those written in newInstance; the bundle is null if the
        // fragment was built without newInstance.
        Bundle args = getArguments();

        ImageView iconImage = view.findViewById(R.id.tutorial_page_icon);
        iconImage.setImageResource(args.getInt("icon"));

        TextView titleText = view.findViewById(R.id.tutorial_page_title);
        // The stored int is a string resource id, so setText looks up the text in resources.
        titleText.setText(args.getInt("title_id"));

        TextView descriptionText = view.findViewById(R.id.tutorial_page_description);
        descriptionText.setText(args.getInt("desc_id"));

        return view;
    }
}
