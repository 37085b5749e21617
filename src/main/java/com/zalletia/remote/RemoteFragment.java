/*
 * Wires every KeyCodeButton in the inflated layout to the host activity, which must implement
 * OnKeyCodeListener, and passes hardware keys on through KeyDispatcher.
 */
package com.zalletia.remote;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.eshare.ContextApp;
import com.zalletia.eshare.R;

import unnamed.KeyDispatcher;

/** The remote control tab: each KeyCodeButton's key goes to the activity, its OnKeyCodeListener. */
public class RemoteFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remote, container, false);
        setListener(view);
        return view;
    }

    private void setListener(View view) {
        // The cast makes an activity that is not a listener fail when the view is created, not at
        // the first press.
        if (view instanceof KeyCodeButton) {
            ((KeyCodeButton) view).setOnKeyCodeListener((KeyCodeButton.OnKeyCodeListener) getActivity());
        }
        // Walks the whole view tree depth first, so buttons nested at any level get the listener.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            setListener(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Sends the hardware volume and back keys to the receiver. */
    public void handleKeyDown(int keyCode, KeyEvent event) {
        KeyDispatcher.sendHardwareKey((ContextApp) requireActivity().getApplication(), keyCode);
    }
}
