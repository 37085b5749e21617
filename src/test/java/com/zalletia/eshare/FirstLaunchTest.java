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
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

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

    @Test
    public void showsLoadingHeaderAndAgreement() {
        MainActivity activity = AppHost.launch();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.loading), shadowOf(loading).getMessage());
        assertFalse(loading.isShowing());
        assertEquals(app.getString(R.string.unconnect), ((TextView) activity.findViewById(R.id.theme)).getText());
        String content = agreementText(ShadowDialog.getLatestDialog()).toString();
        assertTrue(content, content.contains(app.getString(R.string.app_name))
                && content.contains("《" + app.getString(R.string.privacy_user) + "》")
                && content.contains("《" + app.getString(R.string.privacy_title) + "》"));
    }

    @Test
    public void linksOpenPrivacyPolicyAndUserAgreement() {
        MainActivity activity = AppHost.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.privacy_policy_text), openLink(activity, dialog, R.string.privacy_title, 1));
        assertEquals(app.getString(R.string.user_agreement_text), openLink(activity, dialog, R.string.privacy_user, 0));
    }

    @Test
    public void disagreeKeepsDialogAndBackClosesApp() {
        MainActivity activity = AppHost.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_dialog_service_agreenment_disagree).performClick();
        assertEquals(app.getString(R.string.agreenment_require), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreeStoresChoiceSelectsPushAndStartsCache() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = AppHost.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_dialog_service_agreenment_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(app.getSharedPreferences("com.eshare.sharedpreference", Context.MODE_PRIVATE)
                .getBoolean("eshare_sp_key_agree_service", false));
        assertEquals(app.getColor(android.R.color.black), ((TextView) activity.findViewById(R.id.tv_push)).getCurrentTextColor());
        Intent cache;
        do cache = shadowOf(app).getNextStartedService(); while (cache.getAction().endsWith("WEBSERVER"));
        assertEquals("com.zalletia.eshare.intent.CACHE_480X320", cache.getAction());
        assertEquals((Environment.getExternalStorageDirectory() + "/DCIM/Camera").toLowerCase(), cache.getStringExtra("dir"));

        AppHost.launch();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    private CharSequence agreementText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_agreenment_content)).getText();
    }

    private String openLink(MainActivity activity, Dialog dialog, int title, int privacyValue) {
        Spanned content = (Spanned) agreementText(dialog);
        int at = content.toString().indexOf(app.getString(title));
        content.getSpans(at, at, ClickableSpan.class)[0].onClick(dialog.findViewById(R.id.tv_agreenment_content));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(privacyValue, intent.getIntExtra("privacy_value", -1));
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        String[] shown = AppHost.screenText(page.getWindow().getDecorView()).split("\n\n");
        return shown[shown.length - 1].trim();
    }
}
