/*
 * Connects MainActivity's three @BindView fields, the upgrade text, the toolbar and the ads
 * container, to views found in the source view that ButterKnife.bind(this) takes from the
 * activity's window. Each lookup is cast to the field's type and fails with the quoted description
 * when the id is missing. unbind nulls the same fields and can clear them only once.
 */
package mobi.melvevo.cloudvpn.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.Dsgstudio.vpnpro.wowvpn.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.userVipDetailTextView = Utils.findRequiredViewAsType(source, R.id.main_upgrade_vip, "field 'userVipDetailTextView'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.main_toolbar, "field 'toolbar'", Toolbar.class);
    target.adsLayout = Utils.findRequiredViewAsType(source, R.id.adsLayout, "field 'adsLayout'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // Once target is cleared, a repeated unbind throws IllegalStateException instead of clearing
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userVipDetailTextView = null;
    target.toolbar = null;
    target.adsLayout = null;
  }
}
