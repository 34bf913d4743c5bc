/*
 * Shows the app's version name, formatted into the payment_need_support string, while
 * LoadingActivity waits for its config.
 */
package mobi.melvevo.cloudvpn.loading;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.Dsgstudio.vpnpro.wowvpn.R;

import mobi.melvevo.cloudvpn.resources.AppInfo;

public class SupportVersionFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.layout_loading, container,false);
        TextView supportVersionText = content.findViewById(R.id.support_version);
        // The version name is passed as the format argument of the string resource.
        supportVersionText.setText(getString(R.string.payment_need_support, AppInfo.getVersionName(getActivity())));
        return content;
    }
}
