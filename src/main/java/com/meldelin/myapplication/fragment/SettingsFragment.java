/*
 * Shows one switch bound to the isRememberServerOn boolean, read when the view is built and
 * written on each toggle.
 */
package com.meldelin.myapplication.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.meldelin.myapplication.helpers.Helpers;

// The remember-server switch.
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Helpers helpers = new Helpers(requireContext());
        Switch remember = new Switch(requireContext());
        remember.setPadding(32, 32, 32, 32);
        remember.setText("Remember the last server");
        remember.setChecked(helpers.getBoolean("isRememberServerOn"));
        // The listener is attached after setChecked, so loading the stored state does not write it
        // back.
        remember.setOnCheckedChangeListener((b, on) -> helpers.putBoolean("isRememberServerOn", on));
        return remember;
    }
}
