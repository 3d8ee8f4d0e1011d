/*
 * Asks for and stores the user's acceptance of the consent text before the app's menu appears.
 * scheduleConsentCheck waits 500 ms and then reads the stored flag. When the flag is false it
 * shows a non-cancelable dialog built from the raw consent resource; otherwise it goes straight to
 * the activity's menu. The dialog's buttons write the flag to the private "GDPR" preferences: the
 * positive one can also open the menu, and the negative one closes the activity. The menu reuses
 * the same dialog to revoke consent.
 */
package tuner.nasc.doug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import setget.ukuleletuner.R;

public class ConsentManager {
    ArrayList<String> euCountryCodes = new ArrayList<String>(Arrays.asList("AT",
            "AUT", "BE", "BEL", "BG", "BGR", "HR", "HRV", "CY", "CYP", "CZ", "CZE",
            "DK", "DNK", "EE", "EST", "FI", "FIN", "FR", "FRA", "DE", "DEU", "GR",
            "GRC", "HU", "HUN", "IS", "ISL", "IE", "IRL", "IT", "ITA", "LV", "LVA",
            "LI", "LIE", "LT", "LTU", "LU", "LUX", "MT", "MLT", "NL", "NLD", "NO",
            "NOR", "PL", "POL", "PT", "PRT", "RO", "ROU", "SK", "SVK", "SI", "SVN",
            "ES", "ESP", "SE", "SWE", "GB", "GBR"));

    MainActivity activity;
    /**
     * Bound to the Looper of the thread that builds this object; the activity creates it in
     * onCreate, so the delayed check runs on the main thread, where dialogs may be shown.
     */
    Handler handler = new Handler();

    public ConsentManager(MainActivity activity) {
        this.activity = activity;
    }

    public boolean isTermsAccepted() {
        // A missing key reads as false, so the consent dialog is shown on first launch.
        return activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE).getBoolean("OKTERMO", false);
    }

    public void saveTermsAccepted(boolean value) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE).edit();
        editor.putBoolean("OKTERMO", value);
        // commit writes synchronously, so the flag is stored before the button handler goes on to
        // open the menu or close the activity.
        editor.commit();
    }

    public void showConsentDialog(String negativeLabel, String positiveLabel, boolean openMainScreenOnYes) {
        try {
            InputStream is = activity.getResources().openRawResource(
                    R.raw.consent);
            // The buffer is sized from available() and filled with a single read call; the bytes
            // are then decoded with the platform default charset.
            byte[] bFile = new byte[is.available()];
            is.read(bFile);
            is.close();
            String text = new String(bFile);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
            alertDialog.setTitle(activity.getString(R.string.app_name));
            alertDialog.setCancelable(false);
            TextView tv = new TextView(activity);
            tv.setPadding(5, 0, 4, 0);
            tv.setGravity(Gravity.CENTER);
            tv.setText(text);

            // The plain text set above is replaced by a spannable copy in which Linkify marks web
            // URLs, and LinkMovementMethod makes those spans respond to taps.
            SpannableString linkPrivacy = new SpannableString(text);
            Linkify.addLinks(linkPrivacy, Linkify.WEB_URLS);
            tv.setText(linkPrivacy);
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            alertDialog.setView(tv);
            alertDialog.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    saveTermsAccepted(false);
                    activity.onDestroy();
                }
            });
            alertDialog.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    saveTermsAccepted(true);
                    // The menu's revoke button passes false, so accepting there only closes the
                    // dialog over the menu that is already shown.
                    if (openMainScreenOnYes) {
                        activity.showMenu();
                    }
                }
            });
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    public void scheduleConsentCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isTermsAccepted()) {
                    showConsentDialog("NO, Leave.", "YES, Continue.", true);
                } else {
                    activity.showMenu();
                }
            }
        }, 500);
    }
}
