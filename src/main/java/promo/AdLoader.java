package promo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.applock.R;

import java.util.List;
import java.util.Random;

import app.config.AppHelper;
import model.MoreApp;

/**
 * House promotion: picks one of AppHelper's "more apps" and shows it once in a dialog.
 */
public class AdLoader {

    public interface OnPromoClickListener {
        void onPromoClick(MoreApp moreApp);
    }

    private final Activity activity;
    private OnPromoClickListener listener;
    private MoreApp moreApp;
    private AlertDialog dialog;
    private boolean shown;

    public AdLoader(Activity activity) {
        this.activity = activity;
    }

    /** Picks a promoted app at random; nothing is loaded when the list is empty. */
    public void load(OnPromoClickListener listener) {
        this.listener = listener;
        List<MoreApp> moreApps = AppHelper.getMoreApps(activity);
        if (!moreApps.isEmpty()) {
            moreApp = moreApps.get(new Random().nextInt(moreApps.size()));
        }
    }

    /**
     * Shows the loaded promotion if it has not been shown yet, and returns whether it did.
     */
    public boolean isReady() {
        if (moreApp == null || shown) {
            return false;
        }
        shown = true;
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_promo, null);
        ((TextView) view.findViewById(R.id.tv_promo_name)).setText(moreApp.getAppName());
        Glide.with(activity).load(moreApp.getIconUrl()).into((ImageView) view.findViewById(R.id.iv_promo_icon));
        dialog = new MaterialAlertDialogBuilder(activity)
                .setView(view)
                .setPositiveButton(R.string.promo_install, (d, which) -> listener.onPromoClick(moreApp))
                .show();
        return true;
    }

    public void destroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
