/*
 * Builds one unlock-app tutorial page. It shows an image and a text from resource ids in its
 * arguments, plus an extra description view that appears only on the page with the first image.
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

public class UnlockAppPageFragment extends Fragment {

    /**
     * Stores both ids under the keys that onCreateView reads back.
     */
    public static UnlockAppPageFragment newInstance(int resource, int description) {

        UnlockAppPageFragment fragment = new UnlockAppPageFragment();

        Bundle args = new Bundle();
        args.putInt("resource", resource);
        args.putInt("description", description);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_unlock_app_tutorial, container, false);
        Bundle args = getArguments();

        ImageView imageView = view.findViewById(R.id.unlock_app_tut_image);
        int resId = args.getInt("resource");
        imageView.setImageResource(resId);

        View description = view.findViewById(R.id.unlock_app_description);

        // The first page is recognised by its image id, not by its position. A page created with
        // unlock_app_1 shows the view, and every other image hides it with GONE, so it takes no
        // space.
        if (resId == R.drawable.unlock_app_1) {
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }

        TextView descriptionText = view.findViewById(R.id.unlock_app_tut_description);
        descriptionText.setText(args.getInt("description"));

        return view;
    }
}
