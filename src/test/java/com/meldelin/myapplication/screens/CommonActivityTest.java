package com.meldelin.myapplication.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.meldelin.myapplication.R;
import com.meldelin.myapplication.helpers.ServerRegistry;
import com.squareup.picasso.PicassoProvider;

import java.util.concurrent.TimeUnit;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import v2ray.V2rayController;

@RunWith(RobolectricTestRunner.class)
public class CommonActivityTest {

    CommonActivity activity;

    static HashMap<String, String> server(String name, String protocol, String config) {
        HashMap<String, String> s = new HashMap<>();
        s.put("serverName", name);
        s.put("server_location", name + " City");
        s.put("ImageLINK", "https://vpnpanel.example/flag/" + name + ".png");
        s.put("config", config);
        s.put("isPaid", "0");
        s.put("protocol", protocol);
        s.put("username", "u");
        s.put("password", "p");
        s.put("locked", "false");
        s.put("allowed_package", "[]");
        return s;
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A device starts the app's content providers; Robolectric leaves that to the test
        Robolectric.setupContentProvider(PicassoProvider.class);
        ServerRegistry.arrayList.clear();
        ServerRegistry.arrayList.add(server("Germany", "v2ray", "{\"outbounds\":[{\"protocol\":\"vmess\"}]}"));
        activity = Robolectric.buildActivity(CommonActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pickServerConnectThenDisconnect() {
        Dashboard dashboard = activity.dashboardFragment;
        dashboard.selectServerView.performClick();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.selectServersFragment.getView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Germany", dashboard.serverNameView.getText().toString());

        dashboard.connectButton.performClick();
        // The VPN consent screen is answered with OK
        ShadowLooper.idleMainLooper();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Connected", dashboard.statusView.getText().toString());

        dashboard.disconnectButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Button) dialog.findViewById(R.id.btn_negative)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Disconnected", dashboard.statusView.getText().toString());
        assertEquals("Select server", dashboard.serverNameView.getText().toString());
        assertEquals(View.VISIBLE, dashboard.connectButton.getVisibility());
    }
}
