package mobi.melvevo.cloudvpn.setting;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.Dsgstudio.vpnpro.wowvpn.R;

/**
 * Hosts the FAQ list; an entry's answer is laid over the list, and back returns to it.
 */
public class FAQActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.faq_title);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new FaqFragment()).commit();
        }
    }

    public void showDetail(String title, String detail) {
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, FaqDetailFragment.newInstance(title, detail))
                .addToBackStack(null)
                .commit();
    }
}
