/*
 * Builds fresh instances of the five screens into CommonActivity's fields, then lets the bottom
 * navigation swap them into the fragment container. Unknown item ids fall back to the dashboard.
 * Selecting an item programmatically, as the dashboard does for the server list, takes the same
 * path through the listener.
 */
package com.meldelin.myapplication.screens;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.meldelin.myapplication.R;
import com.meldelin.myapplication.fragment.PremiumFragment;
import com.meldelin.myapplication.fragment.ProfileFragment;
import com.meldelin.myapplication.fragment.SettingsFragment;

// Creates CommonActivity's screens and switches them from the bottom navigation.
public class SetupBottomNavigation {

    public final CommonActivity activity;

    public SetupBottomNavigation(CommonActivity activity) {
        this.activity = activity;
    }

    public final void setupBottomNavigation(Bundle savedInstanceState) {
        // These fields are overwritten on every call, so the navigation always refers to the
        // instances made here.
        activity.dashboardFragment = new Dashboard();
        activity.selectServersFragment = new SelectServers();
        activity.premiumFragment = new PremiumFragment();
        activity.profileFragment = new ProfileFragment();
        activity.settingsFragment = new SettingsFragment();

        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        nav.setOnItemSelectedListener(item -> {
            show(screenFor(item.getItemId()));
            // Returning true marks the tapped item as selected.
            return true;
        });
        // On recreation the fragment manager restores the displayed screen itself, so only a first
        // start shows the dashboard.
        if (savedInstanceState == null) show(activity.dashboardFragment);
    }

    final Fragment screenFor(int itemId) {
        if (itemId == R.id.nav_servers) return activity.selectServersFragment;
        if (itemId == R.id.nav_premium) return activity.premiumFragment;
        if (itemId == R.id.nav_profile) return activity.profileFragment;
        if (itemId == R.id.nav_settings) return activity.settingsFragment;
        return activity.dashboardFragment;
    }

    final void show(Fragment screen) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, screen).commitAllowingStateLoss();
    }
}
