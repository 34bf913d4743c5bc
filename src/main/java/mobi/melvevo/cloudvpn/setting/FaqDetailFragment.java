/*
 * Shows one FAQ entry. newInstance stores the title and detail in the fragment's argument bundle,
 * and onCreateView reads them back into the two text views, so the pair is still available when
 * the framework recreates the fragment.
 */
package mobi.melvevo.cloudvpn.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.Dsgstudio.vpnpro.wowvpn.R;

public class FaqDetailFragment extends Fragment {
    public static FaqDetailFragment newInstance(String title, String detail) {
        FaqDetailFragment fragment = new FaqDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("detail", detail);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_faq, container, false);
        TextView title = view.findViewById(R.id.fragment_detail_faq_title);
        TextView detail = view.findViewById(R.id.fragment_detail_faq_detail);
        // Without arguments the views keep whatever text the layout defines, and a missing key
        // yields null text.
        if (getArguments() != null) {
            title.setText(getArguments().getString("title"));
            detail.setText(getArguments().getString("detail"));
        }
        return view;
    }
}
