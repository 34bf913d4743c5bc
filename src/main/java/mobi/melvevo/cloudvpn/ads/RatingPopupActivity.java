/*
 * Shows a rating prompt whose text is built from rating_popup_message and the country extra. Both
 * buttons finish the activity; the rate button does so only after starting the store intent.
 */
package mobi.melvevo.cloudvpn.ads;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.Dsgstudio.vpnpro.wowvpn.R;

/**
 * Asks for a rating after a connection to the "country" extra; rating opens the app's store page.
 */
public class RatingPopupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing country extra reaches the format as null and is printed as the text null.
        setContentView(R.layout.activity_rating_popup);
        ((TextView) findViewById(R.id.rating_popup_text)).setText(
                getString(R.string.rating_popup_message, getIntent().getStringExtra("country")));
        findViewById(R.id.rating_popup_rate).setOnClickListener(v -> {
            // The store link is built from this app's own package name.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            finish();
        });
        findViewById(R.id.rating_popup_later).setOnClickListener(v -> finish());
    }
}
