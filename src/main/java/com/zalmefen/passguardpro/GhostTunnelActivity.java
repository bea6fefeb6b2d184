/*
 * onCreate registers for peer and connection broadcasts and starts discovery, and the peer list
 * fills DeviceAdapter, whose Connect button asks the framework to join that device. A connection
 * broadcast goes through requestConnectionInfo to onConnectionInfo, which starts transfer on a
 * worker thread once a group has formed. The worker and the main thread share the transferring
 * flag and both sockets, which are volatile so that onDestroy can close them and unblock a waiting
 * accept or read. When transfer ends, its finally block closes the sockets and removes the group
 * on the main thread.
 */
package com.zalmefen.passguardpro;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zalmefen.passguardpro.model.VaultItem;
import com.zalmefen.passguardpro.utils.MediaManager;
import com.zalmefen.passguardpro.utils.ShredderManager;
import com.zalmefen.passguardpro.utils.VaultManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Offline transfer of vault items over Wi-Fi Direct. Opened with ITEM_JSON (one item) or
 * ITEMS_JSON (a JSON list) this device sends; opened with neither it receives. After the group
 * forms, the group owner listens on PORT and the other side connects to the owner's address, so
 * either device may end up the owner. The sender writes one JSON line {"sender", "items"}; the
 * receiver saves each item with a new id and timestamp and answers with the count. Photo, video and
 * document items carry their decrypted file as Base64 in "content", which the receiver encrypts
 * into its own vault.
 */
public class GhostTunnelActivity extends AppCompatActivity {

    /**
     * Both roles use this one constant: the group owner binds it and the other side connects to
     * it.
     */
    static final int PORT = 8988;

    /**
     * Indexed by WifiP2pDevice.status, whose constants CONNECTED, INVITED, FAILED, AVAILABLE and
     * UNAVAILABLE are 0 to 4 in this order.
     */
    private static final String[] DEVICE_STATUS = {"Connected", "Invited", "Failed", "Available", "Unavailable"};

    private final Gson gson = new Gson();
    /**
     * Replaced on each peers broadcast and read by DeviceAdapter, both on the main thread.
     */
    private final List<WifiP2pDevice> devices = new ArrayList<>();
    /**
     * On Android 13 and later Wi-Fi Direct discovery needs NEARBY_WIFI_DEVICES; before that it
     * needs fine location.
     */
    private final String wifiPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION;

    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private VaultManager vaultManager;
    private ActivityResultLauncher<String> permissionLauncher;

    /** A JSON list of the items to send, or null when this device receives. */
    private String itemsJson;
    /**
     * Set on the main thread and cleared by the worker. It stops repeated connection broadcasts
     * from starting a second transfer while one runs.
     */
    private volatile boolean transferring;
    /**
     * Volatile because the worker creates the sockets while onDestroy, on the main thread, closes
     * them; closing is what makes a blocked accept or readLine return with an exception.
     */
    private volatile ServerSocket serverSocket;
    private volatile Socket socket;

    private DeviceAdapter adapter;
    private ProgressBar pbSearching, pbTransfer;
    private TextView tvStatus, tvTransferTitle, tvTransferProgress;
    private View cardTransferStatus;

    private final BroadcastReceiver p2pReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(intent.getAction())) {
                // A missing list leaves devices empty, which keeps the spinner and the searching
                // text showing.
                WifiP2pDeviceList list = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                devices.clear();
                if (list != null) devices.addAll(list.getDeviceList());
                adapter.notifyDataSetChanged();
                pbSearching.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
                tvStatus.setText(devices.isEmpty() ? "Searching for nearby devices..." : devices.size() + " device(s) found");
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())) {
                // The broadcast is only used as a trigger. The connection details are requested,
                // and the callback runs on the main looper given to initialize.
                manager.requestConnectionInfo(channel, GhostTunnelActivity.this::onConnectionInfo);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_ghost_tunnel);
        View appBar = findViewById(R.id.app_bar_tunnel);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_ghost_tunnel), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The app bar takes the top inset and the root the side and bottom insets, so the
            // toolbar background reaches under the status bar.
            if (appBar != null) appBar.setPadding(0, systemBars.top, 0, 0);
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        Toolbar toolbar = findViewById(R.id.toolbar_tunnel);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        String itemJson = getIntent().getStringExtra("ITEM_JSON");
        // A single item is wrapped into a one-element array, so transfer handles both extras
        // alike. ITEM_JSON wins when both are present, and with neither the value stays null and
        // the device receives.
        itemsJson = itemJson != null ? "[" + itemJson + "]" : getIntent().getStringExtra("ITEMS_JSON");
        vaultManager = new VaultManager(this);

        pbSearching = findViewById(R.id.pb_searching);
        pbTransfer = findViewById(R.id.pb_transfer);
        tvStatus = findViewById(R.id.tv_status);
        tvTransferTitle = findViewById(R.id.tv_transfer_title);
        tvTransferProgress = findViewById(R.id.tv_transfer_progress);
        cardTransferStatus = findViewById(R.id.card_transfer_status);
        // The switch only shows the mode, which the extras decide.
        SwitchCompat switchMode = findViewById(R.id.switch_mode);
        // Checked means receiving.
        switchMode.setChecked(itemsJson == null);
        RecyclerView rvDevices = findViewById(R.id.rv_devices);
        rvDevices.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DeviceAdapter();
        rvDevices.setAdapter(adapter);
        findViewById(R.id.btn_retry).setOnClickListener(v -> discover());

        // A grant retries discovery at once; a refusal only shows the message.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) discover();
            else showStatus("Nearby devices permission is needed for Ghost Tunnel");
        });
        manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // getSystemService returns null without Wi-Fi Direct. Returning here leaves channel null,
        // which discover and onDestroy test before touching the manager.
        if (manager == null) {
            showStatus("Wi-Fi Direct is not supported on this device");
            return;
        }
        channel = manager.initialize(this, getMainLooper(), null);
        IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // The receiver is registered only once a channel exists, matching the unregister in
        // onDestroy that is guarded by channel != null.
        registerReceiver(p2pReceiver, filter);
        discover();
    }

    /**
     * Both sides discover: a receiver must be discovering to be visible to the sender. The peer
     * list arrives with WIFI_P2P_PEERS_CHANGED_ACTION.
     */
    private void discover() {
        if (channel == null) return;
        if (ContextCompat.checkSelfPermission(this, wifiPermission) != PackageManager.PERMISSION_GRANTED) {
            // The launcher's result callback calls discover again after a grant.
            permissionLauncher.launch(wifiPermission);
            return;
        }
        pbSearching.setVisibility(View.VISIBLE);
        tvStatus.setText("Searching for nearby devices...");
        manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {}

            @Override
            public void onFailure(int reason) {
                showStatus("Discovery failed (code " + reason + "). Turn on Wi-Fi and retry.");
            }
        });
    }

    private void connect(WifiP2pDevice device) {
        WifiP2pConfig config = new WifiP2pConfig();
        // Only the address is set, so the framework negotiates which device becomes group owner.
        config.deviceAddress = device.deviceAddress;
        tvStatus.setText("Connecting to " + device.deviceName + "...");
        manager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {}

            @Override
            public void onFailure(int reason) {
                showStatus("Connection to " + device.deviceName + " failed (code " + reason + ")");
            }
        });
    }

    private void onConnectionInfo(WifiP2pInfo info) {
        // Connection broadcasts also arrive on disconnects, when groupFormed is false, and may
        // repeat while a transfer runs; both cases are ignored.
        if (!info.groupFormed || transferring) return;
        transferring = true;
        showTransfer(itemsJson != null ? "Sending" : "Receiving", "Connecting...", 0);
        new Thread(() -> transfer(info)).start();
    }

    /**
     * Runs off the main thread. The group is removed afterwards, so later connection broadcasts
     * find no group and start nothing.
     */
    private void transfer(WifiP2pInfo info) {
        try {
            if (info.isGroupOwner) {
                // Reuse is enabled before bind so that a transfer started soon after the last one
                // can bind the port again while the old connection is still closing.
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(PORT));
                // accept has no timeout; it waits until the peer connects or closeSockets closes
                // the server socket.
                socket = serverSocket.accept();
            } else {
                // The owner may not be listening yet.
                for (int attempt = 1; ; attempt++) {
                    try {
                        // A fresh Socket is made for every attempt.
                        socket = new Socket();
                        socket.connect(new InetSocketAddress(info.groupOwnerAddress, PORT), 5000);
                        break;
                    } catch (IOException e) {
                        if (attempt == 10 || isDestroyed()) throw e;
                        Thread.sleep(1000);
                    }
                }
            }
            // Each read waits at most 60 s; a longer wait throws SocketTimeoutException and ends
            // as "Transfer failed".
            socket.setSoTimeout(60000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Autoflush makes each println reach the peer at once, which both sides rely on
            // because each waits for the other's single line.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            if (itemsJson != null) {
                JsonObject payload = new JsonObject();
                payload.addProperty("sender", getSharedPreferences("app_prefs", MODE_PRIVATE).getString("tunnel_nickname", "Anonymous Phone"));
                JsonArray items = JsonParser.parseString(itemsJson).getAsJsonArray();
                for (JsonElement element : items) {
                    JsonObject item = element.getAsJsonObject();
                    // Every item must have a "type", since get returns null otherwise and the call
                    // on it throws.
                    int type = item.get("type").getAsInt();
                    // Only items of type 1 or 2 that have a mediaPath get a decrypted copy; others
                    // are sent as their JSON alone.
                    File plain = (type == 1 || type == 2) && item.has("mediaPath") ? MediaManager.getDecryptedFile(this, item.get("mediaPath").getAsString()) : null;
                    if (plain != null) {
                        // The whole file is held in memory as Base64 and placed in the item, which
                        // is edited in place inside the parsed array.
                        item.addProperty("content", Base64.encodeToString(Files.readAllBytes(plain.toPath()), Base64.NO_WRAP));
                        // The decrypted copy is shredded as soon as its bytes are read.
                        ShredderManager.shredFile(plain);
                    }
                }
                payload.add("items", items);
                runOnUiThread(() -> showTransfer("Sending", "Sending " + payload.getAsJsonArray("items").size() + " item(s)...", 50));
                // The whole payload goes out as one line, matching the single readLine on the
                // receiving side.
                out.println(payload);
                // The answer is the receiver's item count as text; null means the socket closed
                // first, for example when the receiver failed.
                String count = in.readLine();
                if (count == null) throw new IOException("No answer from the receiver");
                runOnUiThread(() -> showTransfer("Transfer complete", "Delivered " + count + " item(s)", 100));
            } else {
                String line = in.readLine();
                if (line == null) throw new IOException("The sender closed the connection");
                JsonObject payload = JsonParser.parseString(line).getAsJsonObject();
                String sender = payload.get("sender").getAsString();
                for (JsonElement element : payload.getAsJsonArray("items")) {
                    JsonObject item = element.getAsJsonObject();
                    // Items without content skip the file import but are still saved below.
                    if (!item.has("content")) continue;
                    // Stored as the vault stores a captured file, under the extension the vault
                    // gives its decrypted copies.
                    boolean isVideo = item.get("isVideo").getAsBoolean();
                    // The sent fileExtension wins. Otherwise type 2 gets "bin", a video "mp4" and
                    // anything else "jpg"; a type 1 item with isVideo false becomes a ".jpg" temp
                    // file.
                    String ext = item.has("fileExtension") ? item.get("fileExtension").getAsString() : item.get("type").getAsInt() == 2 ? "bin" : isVideo ? "mp4" : "jpg";
                    // A random name per item keeps temp files of one batch apart.
                    File temp = new File(getCacheDir(), "tunnel_" + UUID.randomUUID() + "." + ext);
                    // remove drops the Base64 from the item, so the VaultItem parse below never
                    // sees it.
                    Files.write(temp.toPath(), Base64.decode(item.remove("content").getAsString(), Base64.NO_WRAP));
                    Pair<String, String> paths = MediaManager.importCapturedMedia(this, temp, isVideo);
                    ShredderManager.shredFile(temp);
                    // A failure ends the method before any item of the batch is saved and before
                    // the count is sent, so the sender reports "No answer from the receiver".
                    if (paths == null) throw new IOException("Could not store " + item.get("title").getAsString());
                    // The sender's paths are replaced with the ones in this vault.
                    item.addProperty("mediaPath", paths.first);
                    item.addProperty("thumbnailPath", paths.second);
                }
                // The TypeToken keeps the List<VaultItem> element type, which a plain class
                // literal would lose.
                List<VaultItem> items = gson.fromJson(payload.get("items"), new TypeToken<List<VaultItem>>() {}.getType());
                for (int i = 0; i < items.size(); i++) {
                    // A new id and timestamp, as for QR imports, so an existing original is not
                    // overwritten.
                    VaultItem item = items.get(i);
                    item.setId(UUID.randomUUID().toString());
                    item.setTimestamp(System.currentTimeMillis());
                    vaultManager.saveItem(item);
                    // Integer percent after each save; with 3 items it shows 33, 66 and 100.
                    int percent = (i + 1) * 100 / items.size();
                    runOnUiThread(() -> showTransfer("Receiving from " + sender, "Saved " + percent + "%", percent));
                }
                // The count is sent only after every item is saved.
                out.println(items.size());
                runOnUiThread(() -> showTransfer("Transfer complete", sender + " sent " + items.size() + " item(s)", 100));
            }
        } catch (Exception e) {
            // getMessage may be null, and String.valueOf turns that into the text "null" instead
            // of throwing.
            runOnUiThread(() -> showTransfer("Transfer failed", String.valueOf(e.getMessage()), 0));
        } finally {
            // Runs on success and on failure, so the flag is cleared and the sockets are closed
            // whatever happened.
            closeSockets();
            transferring = false;
            // The group is removed on the main thread, where the manager and channel are used
            // everywhere else.
            runOnUiThread(() -> manager.removeGroup(channel, null));
        }
    }

    private void showStatus(String message) {
        pbSearching.setVisibility(View.GONE);
        tvStatus.setText(message);
    }

    private void showTransfer(String title, String progress, int percent) {
        cardTransferStatus.setVisibility(View.VISIBLE);
        tvTransferTitle.setText(title);
        tvTransferProgress.setText(progress);
        pbTransfer.setProgress(percent);
    }

    private void closeSockets() {
        try {
            // Each close has its own try, so a failure closing one socket does not skip the other.
            if (socket != null) socket.close();
        } catch (IOException ignored) {}
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing here makes a worker blocked in accept, connect or readLine fail and finish
        // through its finally block.
        closeSockets();
        // The receiver was registered only when a channel existed, so both steps share this guard.
        if (channel != null) {
            unregisterReceiver(p2pReceiver);
            manager.removeGroup(channel, null);
        }
    }

    /**
     * An inner class, so it reads the activity's devices list directly and calls connect.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_p2p_device, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            WifiP2pDevice device = devices.get(position);
            holder.tvName.setText(device.deviceName);
            holder.tvStatus.setText(DEVICE_STATUS[device.status]);
            // The listener is set on every bind, so a recycled holder connects to the device now
            // at its position.
            holder.btnConnect.setOnClickListener(v -> connect(device));
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvName, tvStatus;
            View btnConnect;

            ViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tv_device_name);
                tvStatus = itemView.findViewById(R.id.tv_device_status);
                btnConnect = itemView.findViewById(R.id.btn_connect);
            }
        }
    }
}
