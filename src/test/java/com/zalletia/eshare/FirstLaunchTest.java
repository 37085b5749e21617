/*
 * Checks the first launch with no agreement stored: a loading dialog that is already hidden, an
 * unconnected header, and the agreement dialog. The dialog's title links open the privacy pages,
 * disagreeing keeps it open, and back closes the app. Agreeing stores the choice, selects the push
 * tab and starts a caching service. launch() grants storage writing before starting the activity
 * and keeps the agreement dialog and its text view for the tests.
 */
package com.zalletia.eshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private Dialog dialog;
    private TextView content;

    @Before
    public void launch() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = AppHost.launch();
        // The latest dialog is the agreement; the loading ProgressDialog was shown earlier and is
        // first in the shown list.
        dialog = ShadowDialog.getLatestDialog();
        content = dialog.findViewById(R.id.tv_agreenment_content);
    }

    @Test
    public void showsLoadingHeaderAndAgreementWhoseLinksOpenTheTexts() {
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.loading), shadowOf(loading).getMessage());
        assertFalse(loading.isShowing());
        assertEquals(app.getString(R.string.unconnect), ((TextView) activity.findViewById(R.id.theme)).getText());
        String text = content.getText().toString();
        // The message argument prints the whole agreement text if any title is missing; the titles
        // appear inside 《》 brackets.
        assertTrue(text, text.contains(app.getString(R.string.app_name))
                && text.contains("《" + app.getString(R.string.privacy_user) + "》")
                && text.contains("《" + app.getString(R.string.privacy_title) + "》"));
        assertEquals(app.getString(R.string.privacy_policy_text), openLink(R.string.privacy_title, 1));
        assertEquals(app.getString(R.string.user_agreement_text), openLink(R.string.privacy_user, 0));
    }

    /**
     * Finds the first occurrence of the title and clicks the ClickableSpan at that offset. It
     * checks that privacy_value is 1 for the policy or 0 for the user agreement, then builds
     * PrivacyPolicyActivity from the intent and returns the last blank-line-separated paragraph of
     * its screen. If the title is absent, indexOf gives -1, no span is found and [0] throws.
     */
    private String openLink(int title, int privacyValue) {
        int at = content.getText().toString().indexOf(app.getString(title));
        ((Spanned) content.getText()).getSpans(at, at, ClickableSpan.class)[0].onClick(content);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(privacyValue, intent.getIntExtra("privacy_value", -1));
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        String[] shown = AppHost.screenText(page.getWindow().getDecorView()).split("\n\n");
        return shown[shown.length - 1].trim();
    }

    @Test
    public void disagreeKeepsDialogAndBackClosesApp() {
        // Disagreeing only toasts a reminder; the dialog must stay open.
        dialog.findViewById(R.id.btn_dialog_service_agreenment_disagree).performClick();
        assertEquals(app.getString(R.string.agreenment_require), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        // The finish triggered by back is posted, so pending work is run before checking.
        AppHost.pump();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreeStoresChoiceSelectsPushAndStartsCache() {
        dialog.findViewById(R.id.btn_dialog_service_agreenment_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(app.getSharedPreferences("com.eshare.sharedpreference", Context.MODE_PRIVATE)
                .getBoolean("eshare_sp_key_agree_service", false));
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.tv_push)).getCurrentTextColor());
        Intent cache;
        // Services whose action ends in WEBSERVER are skipped; the first other service started
        // must be the cache request.
        do cache = shadowOf(app).getNextStartedService(); while (cache.getAction().endsWith("WEBSERVER"));
        assertEquals("com.zalletia.eshare.intent.CACHE_480X320", cache.getAction());
        // The directory extra is lowercased, so the camera folder is matched in lower case.
        assertEquals((Environment.getExternalStorageDirectory() + "/DCIM/Camera").toLowerCase(), cache.getStringExtra("dir"));

        // A second launch with the agreement stored shows the loading dialog last instead of the
        // agreement.
        AppHost.launch();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
