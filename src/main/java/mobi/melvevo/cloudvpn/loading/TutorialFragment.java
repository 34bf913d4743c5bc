/*
 * Shows the first-run tutorial inside LoadingActivity. It has a six-page pager with a dot
 * indicator, a policy text with clickable links, and a button that records the tutorial as shown
 * and asks the activity to choose its screen again. The pager adapter builds each page from three
 * parallel arrays of resource ids.
 */
package mobi.melvevo.cloudvpn.loading;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.Dsgstudio.vpnpro.wowvpn.R;

import me.relex.circleindicator.CircleIndicator;

import mobi.melvevo.cloudvpn.config.ConfigManager;

public class TutorialFragment extends Fragment implements View.OnClickListener {

    /**
     * Cast from getActivity(), so any host other than LoadingActivity fails here with a
     * ClassCastException.
     */
    LoadingActivity loadingActivity;

    View freeUserButton;
    ViewPager tutorialViewPager;
    CircleIndicator pageIndicator;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        loadingActivity = (LoadingActivity) getActivity();

        View content = inflater.inflate(R.layout.layout_turotial, container, false);

        freeUserButton = content.findViewById(R.id.tutorial_button_freeuser);
        freeUserButton.setOnClickListener(this);

        tutorialViewPager = content.findViewById(R.id.tutorial_viewpager);
        // getChildFragmentManager is used because the pages are nested inside this fragment.
        TutorialPagerAdapter tutorialPagerAdapter = new TutorialPagerAdapter(getChildFragmentManager());
        tutorialViewPager.setAdapter(tutorialPagerAdapter);

        pageIndicator =  content.findViewById(R.id.tutorial_pager_indicator);
        pageIndicator.setViewPager(tutorialViewPager);

        TextView tutorialPolicyTextview = content.findViewById(R.id.tutorial_policy);
        // Html.fromHtml turns the string's markup into spans, and LinkMovementMethod makes its
        // links respond to taps.
        tutorialPolicyTextview.setText(Html.fromHtml(getString(R.string.tutorial_policy)));
        tutorialPolicyTextview.setMovementMethod(LinkMovementMethod.getInstance());

        return content;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tutorial_button_freeuser) {
            // The flag is stored before showInitialScreen runs, which checks isTutorialNeeded and
            // then replaces this fragment.
            ConfigManager.getInstance().setTutorialShown();
            loadingActivity.showInitialScreen();
        }
    }

    /**
     * The three arrays are read at the same index, so they must keep the same length and order.
     * For example, position 2 gives the privacy icon with the anonymity title and description.
     */
    public class TutorialPagerAdapter extends FragmentPagerAdapter {

        private final int[] iconIds = new int[]
        {
            R.drawable.tutorial_icon_free,
            R.drawable.tutorial_icon_entertainment,
            R.drawable.tutorial_icon_privacy,
            R.drawable.tutorial_icon_restricted_site,
            R.drawable.tutorial_icon_incornitor,
            R.drawable.tutorial_icon_retricted_site_work
        };

        private final int[] titleIds = new int[]
        {
                R.string.tutorial_1_title_free,
                R.string.tutorial_2_title_entertainment,
                R.string.tutorial_3_title_anonymity,
                R.string.tutorial_4_title_restricted,
                R.string.tutorial_5_title_incornitor,
                R.string.tutorial_6_title_restricted
        };

        private final int[] descriptionIds = new int[]
        {
                R.string.tutorial_1_description_free,
                R.string.tutorial_2_description_entertainment,
                R.string.tutorial_3_description_anonymity,
                R.string.tutorial_4_description_restricted,
                R.string.tutorial_5_description_incornitor,
                R.string.tutorial_6_description_restricted
        };

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            return TutorialPageFragment.newInstance(iconIds[position], titleIds[position], descriptionIds[position]);
        }

        @Override
        public int getCount() {
            // Matches the six entries in each array; a larger count would index past their end.
            return 6;
        }
    }
}
