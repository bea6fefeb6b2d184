package com.zalmefen.passguardpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zalmefen.passguardpro.model.VaultItem;
import com.zalmefen.passguardpro.stubs.AndroidKeyStoreStub;
import com.zalmefen.passguardpro.utils.VaultManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 21: Ghost Tunnel, two screens of one app talking over the loopback. */
@RunWith(RobolectricTestRunner.class)
public class GhostTunnelTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidKeyStoreStub.install();
    }

    /** The connection info the activity's channel will read: group owner when ownerAddress is null. */
    private void formGroup(GhostTunnelActivity activity, InetAddress ownerAddress) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = ownerAddress == null;
        info.groupOwnerAddress = ownerAddress;
        ShadowWifiP2pManager p2p = shadowOf((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE));
        p2p.setConnectionInfo(ReflectionHelpers.getField(activity, "channel"), info);
    }

    @Test
    public void twoItemsReachTheReceiversVaultWithNewIds() throws Exception {
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("tunnel_nickname", "Alice").commit();
        List<VaultItem> sent = Arrays.asList(new VaultItem("a1", "Mail", "me", "pw1", "", 1L), new VaultItem("a2", "Bank", "you", "pw2", "", 2L));
        ActivityController<GhostTunnelActivity> receiver = Robolectric.buildActivity(GhostTunnelActivity.class).setup();
        Intent send = new Intent(app, GhostTunnelActivity.class).putExtra("ITEMS_JSON", new Gson().toJson(sent));
        ActivityController<GhostTunnelActivity> sender = Robolectric.buildActivity(GhostTunnelActivity.class, send).setup();

        formGroup(receiver.get(), null);
        formGroup(sender.get(), InetAddress.getByName("127.0.0.1"));

        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Bob";
        peer.deviceAddress = "02:00:00:00:00:01";
        peer.status = WifiP2pDevice.AVAILABLE;
        WifiP2pDeviceList peers = ReflectionHelpers.callConstructor(WifiP2pDeviceList.class, ClassParameter.from(ArrayList.class, new ArrayList<>(Arrays.asList(peer))));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peers));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = sender.get().findViewById(R.id.rv_devices);
        rows.getChildAt(0).findViewById(R.id.btn_connect).performClick();
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));

        TextView progress = receiver.get().findViewById(R.id.tv_transfer_progress);
        TextView sentProgress = sender.get().findViewById(R.id.tv_transfer_progress);
        for (int i = 0; i < 100 && !sentProgress.getText().toString().startsWith("Delivered"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("Alice sent 2 item(s)", progress.getText().toString());
        assertEquals("Delivered 2 item(s)", sentProgress.getText().toString());
        List<VaultItem> stored = new VaultManager(app).getItems();
        assertEquals(2, stored.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(sent.get(i).getTitle(), stored.get(i).getTitle());
            assertEquals(sent.get(i).getPassword(), stored.get(i).getPassword());
            assertNotEquals(sent.get(i).getId(), stored.get(i).getId());
        }
        receiver.pause().stop().destroy();
        sender.pause().stop().destroy();
    }

    @Test
    public void leavingAListeningReceiverFreesItsPort() throws Exception {
        ActivityController<GhostTunnelActivity> receiver = Robolectric.buildActivity(GhostTunnelActivity.class).setup();
        formGroup(receiver.get(), null);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 50; i++) {
            ServerSocket listening = ReflectionHelpers.getField(receiver.get(), "serverSocket");
            if (listening != null && listening.isBound()) break;
            Thread.sleep(100);
        }
        receiver.pause().stop().destroy();
        new ServerSocket(GhostTunnelActivity.PORT).close();
    }
}
