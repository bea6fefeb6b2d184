package com.zalmefen.passguardpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.util.Pair;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zalmefen.passguardpro.model.VaultItem;
import com.zalmefen.passguardpro.stubs.AndroidKeyStoreStub;
import com.zalmefen.passguardpro.utils.MediaManager;
import com.zalmefen.passguardpro.utils.VaultManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Ghost Tunnel, two screens of one app talking over the loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        // Without an owner address this side owns the group. The other side is given the address
        // to connect to.
        info.isGroupOwner = ownerAddress == null;
        info.groupOwnerAddress = ownerAddress;
        ShadowWifiP2pManager p2p = shadowOf((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE));
        // The channel is a private field of the activity, so it's fetched by reflection to key the
        // info to that activity.
        p2p.setConnectionInfo(ReflectionHelpers.getField(activity, "channel"), info);
    }

    /** The decrypted content of an item's vault file. */
    private byte[] content(VaultItem item) throws Exception {
        // The vault keeps files encrypted. Comparing decrypted copies checks the content, not the
        // ciphertext.
        return Files.readAllBytes(MediaManager.getDecryptedFile(app, item.getMediaPath()).toPath());
    }

    @Test
    public void itemsAndTheirFilesReachTheReceiversVaultWithNewIds() throws Exception {
        // The sender's nickname, stored in app_prefs. The receiver's status is expected to begin
        // with it.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("tunnel_nickname", "Alice").commit();
        // A photo and a document stored as the vault stores captured files.
        File jpg = new File(app.getCacheDir(), "beach.jpg");
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Stores the JPEG as a captured file; the pair's two values fill the photo item below.
        Pair<String, String> photo = MediaManager.importCapturedMedia(app, jpg, false);
        File pdf = new File(app.getCacheDir(), "tax.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 tax return".getBytes(StandardCharsets.US_ASCII));
        // Order matters: the checks below index the receiver's vault by the same positions: the
        // two password items at 0 and 1, the photo at 2 and the PDF at 3.
        List<VaultItem> sent = Arrays.asList(new VaultItem("a1", "Mail", "me", "pw1", "", 1L), new VaultItem("a2", "Bank", "you", "pw2", "", 2L),
                new VaultItem("a3", "Beach", photo.first, photo.second, false, 3L),
                new VaultItem("a4", "Tax", MediaManager.importCapturedMedia(app, pdf, false).first, "pdf", 4L));
        // The receiver is built without ITEMS_JSON; only the sender below gets the items.
        ActivityController<GhostTunnelActivity> receiver = Robolectric.buildActivity(GhostTunnelActivity.class).setup();
        Intent send = new Intent(app, GhostTunnelActivity.class).putExtra("ITEMS_JSON", new Gson().toJson(sent));
        // ITEMS_JSON carries the four items as Gson JSON.
        ActivityController<GhostTunnelActivity> sender = Robolectric.buildActivity(GhostTunnelActivity.class, send).setup();

        formGroup(receiver.get(), null);
        formGroup(sender.get(), InetAddress.getByName("127.0.0.1"));

        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Bob";
        peer.deviceAddress = "02:00:00:00:00:01";
        peer.status = WifiP2pDevice.AVAILABLE;
        // WifiP2pDeviceList is built through its list constructor by reflection, with one
        // available peer.
        WifiP2pDeviceList peers = ReflectionHelpers.callConstructor(WifiP2pDeviceList.class, ClassParameter.from(ArrayList.class, new ArrayList<>(Arrays.asList(peer))));
        // The peers-changed broadcast should fill the sender's rv_devices list; idling lets the
        // list lay out its row.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peers));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = sender.get().findViewById(R.id.rv_devices);
        rows.getChildAt(0).findViewById(R.id.btn_connect).performClick();
        // The connection-changed broadcast prompts both activities to read the connection info
        // that formGroup set.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));

        TextView progress = receiver.get().findViewById(R.id.tv_transfer_progress);
        TextView sentProgress = sender.get().findViewById(R.id.tv_transfer_progress);
        // Up to 100 rounds of 100 ms. The loop stops once the sender reports delivery and the
        // receiver shows the sender's nickname.
        for (int i = 0; i < 100 && !(sentProgress.getText().toString().startsWith("Delivered") && progress.getText().toString().startsWith("Alice")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("Alice sent 4 item(s)", progress.getText().toString());
        assertEquals("Delivered 4 item(s)", sentProgress.getText().toString());
        List<VaultItem> stored = new VaultManager(app).getItems();
        assertEquals(4, stored.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(sent.get(i).getTitle(), stored.get(i).getTitle());
            assertEquals(sent.get(i).getPassword(), stored.get(i).getPassword());
            // The receiver must give each item a new id instead of keeping the sender's.
            assertNotEquals(sent.get(i).getId(), stored.get(i).getId());
        }
        // The files arrive as the receiver's own: new paths, the same content.
        for (int i = 2; i < 4; i++) {
            // Only items 2 and 3 carry files. Each must get its own new path while decrypting to
            // the same bytes.
            assertNotEquals(sent.get(i).getMediaPath(), stored.get(i).getMediaPath());
            assertArrayEquals(content(sent.get(i)), content(stored.get(i)));
        }
        // The photo must arrive with a thumbnail, and the document must keep its pdf extension.
        assertNotNull(stored.get(2).getThumbnailPath());
        assertEquals("pdf", stored.get(3).getFileExtension());
        // Both are taken through pause, stop and destroy so their teardown runs before the test
        // ends.
        receiver.pause().stop().destroy();
        sender.pause().stop().destroy();
    }

    @Test
    public void leavingAListeningReceiverFreesItsPort() throws Exception {
        ActivityController<GhostTunnelActivity> receiver = Robolectric.buildActivity(GhostTunnelActivity.class).setup();
        formGroup(receiver.get(), null);
        // Only a receiver exists, so after this broadcast it listens with nobody connecting.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 5 s (50 × 100 ms) for the private serverSocket to be bound. If it never is,
        // the loop ends without failing.
        for (int i = 0; i < 50; i++) {
            ServerSocket listening = ReflectionHelpers.getField(receiver.get(), "serverSocket");
            if (listening != null && listening.isBound()) break;
            Thread.sleep(100);
        }
        receiver.pause().stop().destroy();
        // Binding PORT again throws if the destroyed receiver still holds it, which fails the
        // test. The new socket is closed at once.
        new ServerSocket(GhostTunnelActivity.PORT).close();
    }
}
