/*
 * Drives a disconnect panel that is part of an activity's layout. The constructor hooks up its two
 * buttons, and the panel's visibility is the only state that show, dismiss and isShowing touch.
 * Confirming hides the panel, then launches DisconnectVPN with silent_disconnect set to true.
 */
package mobi.melvevo.cloudvpn.ads;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.Dsgstudio.vpnpro.wowvpn.R;

import mobi.melvevo.cloudvpn.connect.DisconnectVPN;

/**
 * The disconnect dialog laid out inside the main screen: confirming stops the VPN through
 * DisconnectVPN without a second question, cancelling hides the dialog.
 */
public class AdManager {
    private final Activity activity;
    private final View dialogView;

    public AdManager(Activity activity, View dialogView) {
        this.activity = activity;
        this.dialogView = dialogView;
        dialogView.findViewById(R.id.dialog_disconnect_confirm).setOnClickListener(v -> confirm());
        dialogView.findViewById(R.id.dialog_disconnect_cancel).setOnClickListener(v -> dismiss());
    }

    public void show() {
        dialogView.setVisibility(View.VISIBLE);
    }

    public boolean isShowing() {
        // Only VISIBLE counts as showing; INVISIBLE reads as hidden, just like GONE.
        return dialogView.getVisibility() == View.VISIBLE;
    }

    public void dismiss() {
        dialogView.setVisibility(View.GONE);
    }

    /**
     * Hides the panel first, so it is already gone when the user comes back to this screen.
     */
    private void confirm() {
        dismiss();
        Intent intent = new Intent(activity, DisconnectVPN.class);
        intent.putExtra("silent_disconnect", true);
        activity.startActivity(intent);
    }
}
