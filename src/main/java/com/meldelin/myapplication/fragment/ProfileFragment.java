/*
 * Shows the data used in whole megabytes, measured against the stored limit for free users, or
 * with no limit for premium users.
 */
package com.meldelin.myapplication.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.meldelin.myapplication.screens.Dashboard;

import java.util.Locale;

import premium.PremiumChecker;

// The data used against the free bandwidth limit.
public class ProfileFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(requireContext());
        view.setPadding(32, 32, 32, 32);
        // Without a stored BANDWIDTH_LIMIT, the limit is 3 × 1024³ bytes, which is shown as 3072
        // MB.
        long limit = requireContext().getSharedPreferences("VPNPreferences", Context.MODE_PRIVATE)
                .getLong("BANDWIDTH_LIMIT", 3L * 1024 * 1024 * 1024);
        long used = Dashboard.getTotalUsedBytes();
        // Shifting right by 20 divides by 1,048,576 and drops the remainder, so 5,000,000 bytes
        // shows as 4 MB.
        view.setText(PremiumChecker.checkPremiumAccess(requireContext())
                ? String.format(Locale.US, "Data used: %d MB (premium, no limit)", used >> 20)
                : String.format(Locale.US, "Data used: %d MB of %d MB", used >> 20, limit >> 20));
        return view;
    }
}
