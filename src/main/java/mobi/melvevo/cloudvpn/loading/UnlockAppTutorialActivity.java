/*
 * Shows a five-page swipeable tutorial in its own activity, with a dot indicator bound to the
 * pager. Each page is an image and a text built by UnlockAppPageFragment.
 */
package mobi.melvevo.cloudvpn.loading;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.Dsgstudio.vpnpro.wowvpn.R;

import me.relex.circleindicator.CircleIndicator;

public class UnlockAppTutorialActivity extends AppCompatActivity {

    ViewPager viewPager;
    CircleIndicator pageIndicator;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unlock_app_tutorial);

        viewPager = findViewById(R.id.tutorial_viewpager);
        // Uses the activity's own fragment manager, because the pages sit directly in this
        // activity's layout.
        UnlockAppPagerAdapter tutorialPagerAdapter = new UnlockAppPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(tutorialPagerAdapter);

        pageIndicator =  findViewById(R.id.tutorial_pager_indicator);
        pageIndicator.setViewPager(viewPager);
    }

    public class UnlockAppPagerAdapter extends FragmentPagerAdapter {

        /**
         * imageIds and titleIds are paired by index. The page built with unlock_app_1 is the one
         * UnlockAppPageFragment marks by showing its extra description view.
         */
        private final int[] imageIds = new int[]
        {
                R.drawable.unlock_app_1,
                R.drawable.unlock_app_2,
                R.drawable.unlock_app_3,
                R.drawable.unlock_app_4,
                R.drawable.unlock_app_5
        };

        private final int[] titleIds = new int[]
        {
                R.string.tutorial_unlock_app_1,
                R.string.tutorial_unlock_app_2,
                R.string.tutorial_unlock_app_3,
                R.string.tutorial_unlock_app_4,
                R.string.tutorial_unlock_app_5
        };

        UnlockAppPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Positions run from 0 to getCount() - 1, so both arrays need at least that many
            // entries.
            return UnlockAppPageFragment.newInstance(imageIds[position], titleIds[position]);
        }

        @Override
        public int getCount() {
            // Fixed at 5 to match both arrays; changing either array means changing this value
            // too.
            return 5;
        }
    }
}
