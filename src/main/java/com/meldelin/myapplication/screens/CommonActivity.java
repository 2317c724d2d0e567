package com.meldelin.myapplication.screens;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.meldelin.myapplication.fragment.PremiumFragment;
import com.meldelin.myapplication.fragment.ProfileFragment;
import com.meldelin.myapplication.fragment.SettingsFragment;
import com.meldelin.myapplication.helpers.PermissionManager;

import com.meldelin.myapplication.R;

import ads.AdManager;

import events.WindowInsetsListener;

import listeners.ServerSelectionListener;

// সব স্ক্রিন ম্যানেজ করার জন্য কমন অ্যাক্টিভিটি
// all screens controled from here..
public class CommonActivity extends AppCompatActivity implements ServerSelectionListener {

    // ফাইনাল ভ্যারিয়েবল (Constant)
    // Constant DEFAULT value
    public static final int DEFAULT_VALUE = 0;
    public Dashboard dashboardFragment; // ড্যাশবোর্ড fragment
    public ProfileFragment profileFragment; // ProfileFragment-এর জন্য
    public SettingsFragment settingsFragment;
    public PremiumFragment premiumFragment;
    public PermissionManager permissionManager; // পারমিশন ম্যানেজার
    public SelectServers selectServersFragment;
    public AdManager adManager;
    
    public AlertDialog exitDialog;
    public long lastPauseTime = 0; // অ্যাপ কতক্ষণ বন্ধ ছিল তা ট্র্যাক করার জন্য
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common); // লেআউট সেট করা

        // edge to edge setting
        EdgeToEdge.enable(this);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.fragment_container), new WindowInsetsListener(27));

        // Request required permissions
        permissionManager = new PermissionManager(this, new PermissionManager.PermissionResultCallback() {
            @Override
            public void onPermissionsGranted() {
                // Initialize AdManager anytime granted permissioin
                adManager = new AdManager(CommonActivity.this);

                // BottomNavigationView সেটআপ
                SetupBottomNavigation NavC = new SetupBottomNavigation(CommonActivity.this);
                // setupBottomNavigation runs only inside the grant callback, so the navigation is
                // not set up until permissions are granted. savedInstanceState is the bundle
                // captured from onCreate.
                NavC.setupBottomNavigation(savedInstanceState);

                // SelectService থেকে আসা ইনটেন্ট হ্যান্ডেল করার জন্য
                handleIntent(getIntent());

                // The delayed fetch is posted only below API 33; on 33 and above this callback
                // does not fetch an ad.
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ) {
                    // load after small delay permission granted
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        adManager.fetchAd();
                    },800); // permission granted then 800ms delay
                }

            }
        });
        permissionManager.checkAndRequestPermissions();

        // Fetch ad in the background
        if (adManager != null) {
             adManager.fetchAd();
        }
    }

    @Override
    public void onDestroy() {
        // ডায়ালগ cleanup করুন
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        // permission dialog cleanup
        if (permissionManager != null) {
            permissionManager.onDestroy();
        }
        // super.onDestroy runs last, after the dialog and the permission manager are cleaned up
        // while the activity is still valid.
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // নতুন intent সেট করুন এবং হ্যান্ডেল করুন
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Milliseconds, compared against the gap between onPause and onResume.
     */
    private static final long MIN_BACKGROUND_TIME = 5000; // 5 সেকেন্ড ন্যূনতম ব্যাকগ্রাউন্ড সময়
    
    // ইনটেন্ট থেকে প্রয়োজনীয় একশন সপাদন করার ফাংশন
    public final void handleIntent(Intent intent) {
        if (intent != null) {
            // Handle notification click to open dashboard
            if ("OPEN_DASHBOARD_FROM_NOTIFICATION".equals(intent.getAction())) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    CommonActivity.this.navigateToDashboard();
                }, 500); // 500ms delay
            } else if ("SHOW_DISCONNECT_DIALOG".equals(intent.getAction())) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Toast.makeText(this, "ভিপিএন চালু আছে!", Toast.LENGTH_SHORT).show();
                }, 500); // 500ms delay
            }
        }
    }
    // Method to navigate to dashboard
    public void navigateToDashboard() {
        // Force navigation to dashboard fragment
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, dashboardFragment, "Dashboard")
            .commitAllowingStateLoss();
        // after this need to set Home button highlighted for dashboard screen
        BottomNavigationView bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setSelectedItemId(R.id.nav_home);
    }

    // set Premium process in bottom Nav view
    public void navigateToPremiumOrBkashFragment() {
        // Force navigation to dashboard fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, dashboardFragment, "Dashboard")
                .commitAllowingStateLoss();

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        // Apply insets listener for edge-to-edge
        ViewCompat.setOnApplyWindowInsetsListener(bottomNavigationView, new WindowInsetsListener(26));

        bottomNavigationView.setSelectedItemId(R.id.nav_premium);

    }
    
    @Override
    public void onServerSelected() {
        // Update the current fragment if it's the dashboard
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The else branch needs dashboardFragment to be assigned before any server is selected.
        if (currentFragment instanceof Dashboard) {
            ((Dashboard) currentFragment).updateServerInfo();
        } else {
            // If dashboard is not the current fragment, update it in the background
            dashboardFragment.updateServerInfo();
        }
    }

    @Override
    public void onBackPressed() {
        // The dashboard takes the back press first: it holds it while a connection is being made.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment instanceof Dashboard && ((Dashboard) currentFragment).onBackPressed()) return;

        // A second back press while the dialog is open closes it and then runs the default back
        // handling, which exits.
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
            super.onBackPressed();
            return;
        }
        
        // Check if activity is finishing
        if (!isFinishing()) {
            // Inflate custom dialog layout
            View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog_layout, null);
            
            // Initialize UI elements
            TextView headingTextView = dialogView.findViewById(R.id.tv_heading);
            TextView descriptionTextView = dialogView.findViewById(R.id.tv_description);
            Button positiveButton = dialogView.findViewById(R.id.btn_positive);
            Button negativeButton = dialogView.findViewById(R.id.btn_negative);
            ImageView closeButton = dialogView.findViewById(R.id.iv_close);
            ImageView dialogIcon = dialogView.findViewById(R.id.iv_icon);
            
            // Set dialog content
            headingTextView.setText("Exit App");
            descriptionTextView.setText("Are you sure you want to exit?");
            positiveButton.setText("No");
            negativeButton.setText("Yes");
            closeButton.setVisibility(View.GONE); // Hide close button for back press dialog
            
            // Set icon for back press dialog
            dialogIcon.setImageResource(R.drawable.exiticon);
            
            // Create and show dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            exitDialog = builder.create();
            // Back still cancels the dialog, but touches outside it do not.
            exitDialog.setCancelable(true);
            exitDialog.setCanceledOnTouchOutside(false);
            
            // Set positive button click listener (No - stay in app)
            positiveButton.setOnClickListener(v -> exitDialog.dismiss());
            
            // Set negative button click listener (Yes - exit app)
            negativeButton.setOnClickListener(v -> {
                exitDialog.dismiss();
                // Inside the lambda, super refers to AppCompatActivity, so this runs the default
                // back handling and skips this override; calling onBackPressed() here would
                // rebuild the dialog instead of exiting.
                super.onBackPressed(); // Call super to exit the activity
            });
            
            // Set dialog key listener for the back key
            exitDialog.setOnKeyListener((dialog, keyCode, event) -> {
                // The back key is consumed so it only closes the dialog and never exits the
                // activity from here; every other key falls through to the dialog.
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            });
            
            // Show dialog if activity is still valid
            if (!isFinishing()) {
                exitDialog.show();
            }
        }
    }

    // এই মেথডটি অ্যাক্টিভিটি যখন কিছুক্ষণের জন্য ব্যাকগ্রাউন্ডে চলে যায়
    @Override
    public void onPause() {
        super.onPause();
        lastPauseTime = System.currentTimeMillis(); // সময় সংরক্ষণ
    }

    // এই মেথডটি অ্যাক্টিভিটি সামনে আসার সময় কল হয়
    @Override
    public void onResume() {
        super.onResume();
        // ব্যাকগ্রাউন্ডে কতক্ষণ সময় অতিবাহিত হয়েছে তা গণনা করা
        long timeSpentInBackground = System.currentTimeMillis() - lastPauseTime;

        // শুধুমাত্র নির্দিষ্ট সময়ের চেয়ে বেশি সময় ব্যাকগ্রাউন্ডে থাকলেই অ্যাড দেখাবে
        if (timeSpentInBackground > MIN_BACKGROUND_TIME && adManager != null) {
            adManager.showAdIfAvailable();
        }
    }

}
