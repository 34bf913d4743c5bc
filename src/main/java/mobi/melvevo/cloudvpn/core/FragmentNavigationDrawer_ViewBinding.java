/*
 * Connects FragmentNavigationDrawer's @BindView fields to views in an inflated layout and clears
 * them again. The constructor looks up each id inside the given source view and assigns the result
 * to the matching target field. A missing required view makes ButterKnife throw, naming the quoted
 * field. unbind drops the target and nulls the same four fields.
 */
package mobi.melvevo.cloudvpn.core;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.Dsgstudio.vpnpro.wowvpn.R;

public class FragmentNavigationDrawer_ViewBinding implements Unbinder {
  private FragmentNavigationDrawer target;

  @UiThread
  public FragmentNavigationDrawer_ViewBinding(FragmentNavigationDrawer target, View source) {
    this.target = target;

    target.userLayout = Utils.findRequiredView(source, R.id.drawer_user_layout, "field 'userLayout'");
    target.userNotification = Utils.findRequiredView(source, R.id.drawer_notification, "field 'userNotification'");
    target.userNotificationCount = Utils.findRequiredViewAsType(source, R.id.drawer_notification_count, "field 'userNotificationCount'", TextView.class);
    target.versionName = Utils.findRequiredViewAsType(source, R.id.drawer_user_email, "field 'versionName'", TextView.class);
  }

  @Override
  public void unbind() {
    FragmentNavigationDrawer target = this.target;
    // Guards against a second unbind: once target is cleared, any later call throws instead of
    // clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userLayout = null;
    target.userNotification = null;
    target.userNotificationCount = null;
    target.versionName = null;
  }
}
