/*
 * With the agreement stored, it launches the main activity and switches between the push, remote
 * and mouse tabs. Each time it checks the icon, the label colour and that exactly one fragment is
 * attached. It also checks that going back to a tab shows the same fragment instance rather than a
 * new one.
 */
package com.zalletia.eshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalletia.push.PushFragment;
import com.zalletia.remote.RemoteFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.MouseFragment;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    private MainActivity activity;

    @Test
    public void eachTabShowsItsFragmentMadeOnce() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.eshare.sharedpreference", Context.MODE_PRIVATE)
                .edit().putBoolean("eshare_sp_key_agree_service", true).commit();
        activity = AppHost.launch();
        assertTrue(shown(R.id.iv_push, R.drawable.push_selected, R.id.tv_push) instanceof PushFragment);
        AppHost.click(activity.findViewById(R.id.to_remote));
        Fragment remote = shown(R.id.iv_remote, R.drawable.remote_selected, R.id.tv_remote);
        assertTrue(remote instanceof RemoteFragment);
        AppHost.click(activity.findViewById(R.id.to_mouse));
        assertTrue(shown(R.id.iv_mouse, R.drawable.mouse_selected, R.id.tv_mouse) instanceof MouseFragment);
        // Leaving the remote tab restores its normal icon and unselected label colour.
        assertEquals(R.drawable.remote_normal, icon(R.id.iv_remote));
        assertEquals(activity.getColor(R.color.unselect_bottom_text), ((TextView) activity.findViewById(R.id.tv_remote)).getCurrentTextColor());
        AppHost.click(activity.findViewById(R.id.to_remote));
        assertSame(remote, shown(R.id.iv_remote, R.drawable.remote_selected, R.id.tv_remote));
    }

    /**
     * Asserts the selected icon and black label, and that only the current tab's fragment is
     * attached, then returns that fragment.
     */
    private Fragment shown(int iconId, int selectedIcon, int labelId) {
        assertEquals(selectedIcon, icon(iconId));
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(labelId)).getCurrentTextColor());
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        return activity.getSupportFragmentManager().getFragments().get(0);
    }

    private int icon(int id) {
        // The icon is identified by the resource its background drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getBackground()).getCreatedFromResId();
    }
}
