/*
 * Shows a grid of remote PCs in two sections, recent devices and devices found on the local
 * network, and starts a connection when a row is tapped. Recent devices are loaded through
 * RecentDeviceStore, whose results come back as RecentItemsHandler messages. Searched devices
 * arrive as replies to a UDP broadcast "find" command through onResponse. The adapter holds the
 * recent header, its rows or a placeholder, the searched header, then its rows or a placeholder; a
 * collapsed section keeps its rows in hiddenItems instead. Relay state requests mark recent rows
 * online and restart a polling timer. A connection goes straight to TCP through
 * ConnectionPresenter, or first asks the relay for an address.
 */
package com.fenmevik.remote;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.common.OnItemClickListener;
import com.fenmevik.remote.common.OnItemLongClickListener;
import com.fenmevik.remote.common.RecentDeviceStore;
import com.fenmevik.remote.common.util.ByteUtils;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.Callback;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.udp.FindCommand;
import com.fenmevik.remote.connection.udp.UdpSocket;
import com.fenmevik.remote.common.ProgressDialogFragment;
import com.fenmevik.remote.common.InputDialogFragment;
import com.fenmevik.remote.common.ListDialogFragment;
import com.fenmevik.remote.common.MessageDialogFragment;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.relay.RelayConnectInfo;
import com.fenmevik.remote.data.relay.RelayStateListResult;
import com.fenmevik.remote.data.relay.RelayStateResult;
import com.fenmevik.remote.data.relay.ResultCode;
import com.fenmevik.remote.net.http.RelayApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own UDP listener (ConnectionListener of PCItem) and as the click and long-click
 * listener of the adapter, so all list events end up in the methods below.
 */
public class ConnectionListFragment extends Fragment implements OnItemClickListener, OnItemLongClickListener, AbstractConnection.ConnectionListener<PCItem> {
    public static final String TAG = "ConnectionListFragment";
    private static final String TAG_DIALOG_PROGRESS = "ConnectionListFragment.ProgressDialog";
    private static final String TAG_DIALOG_ITEM_ACTION = "ConnectionListFragment.ItemActionDialog";
    private static final String TAG_DIALOG_CONFIRM_PC_REMOTE = "ConnectionListFragment.ConfirmRemoteOnPCDialog";
    private static final String TAG_DIALOG_INPUT_ALIAS = "ConnectionListFragment.InputAliasDialog";
    private static final String TAG_DIALOG_ALERT_REMOTE_OFF = "ConnectionListFragment.AlertRemoteOff";
    private static final String TAG_DIALOG_ALERT_RECENT = "ConnectionListFragment.AlertRecentInfo";
    private static final String TAG_DIALOG_ALERT_SEARCH = "ConnectionListFragment.AlertSearchInfo";
    /**
     * Sentinel for searchMaxCount; addSearchedItem applies the cap only when the value is greater
     * than this.
     */
    private static final int NO_LIMIT = -1;

    /**
     * Replaced on each connectTCP call; the progress dialog's cancel and the activity results that
     * are not pairing results both go to the latest instance.
     */
    private ConnectionPresenter serverConnector;

    private UdpSocket udpSocket;
    /**
     * Results of loadAll and add come back asynchronously as messages to the RecentItemsHandler
     * built in onCreate.
     */
    RecentDeviceStore recentDeviceStore;
    private ConnectionListAdapter adapter;
    /**
     * Section headers stay in the adapter; a non-null hiddenItems list on a header means the
     * section is collapsed and its rows live in that list.
     */
    private ConnectionSectionItem sectionRecent;
    private ConnectionSectionItem sectionSearched;

    /**
     * Placeholder rows; the first constructor argument matches the type of the section header they
     * sit under.
     */
    private ConnectionEmptyItem emptyRecent = new ConnectionEmptyItem(0, R.string.connection_recent_empty);
    private ConnectionEmptyItem emptySearched = new ConnectionEmptyItem(1, R.string.connection_searched_empty);

    // 검색된 기기의 최대 개수 (NO_LIMIT 이면 제한 없음)
    int searchMaxCount = NO_LIMIT;

    private View btnNewConnect;
    /**
     * Row the long-press menu or alias dialog is acting on; kept so restoreDialogs can rebind
     * fresh listeners to the same row after the view is recreated.
     */
    private ConnectionPCItem actionItem = null;

    /**
     * Polling period in seconds, taken from the last relay state response; 0 means
     * startAutoRefreshTimer does nothing.
     */
    private int stateRequestTerm = 0;
    private Timer stateUpdateTimer;

    /**
     * Set to true only when the user confirms the new-connection dialog, and reset on every row
     * tap; connectTCP passes it to the presenter as its input-code mode.
     */
    private boolean showStepOnInputAuth = false;

    public static ConnectionListFragment create() {
        return new ConnectionListFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the adapter, the sections, the UDP socket and actionItem
        // across configuration changes, which is why onViewCreated reuses a non-null adapter.
        setRetainInstance(true);

        // A Handler built with the no-argument constructor binds to the looper of the calling
        // thread, here the thread running onCreate, so store results are handled there.
        recentDeviceStore = new RecentDeviceStore(new RecentItemsHandler(this));

        // One socket per fragment instance; it stays connected until onDestroy removes the
        // listener and disconnects it.
        udpSocket = new UdpSocket();
        udpSocket.addListener(this);
        udpSocket.connect();

        // 일본어는 검색 기기 수를 제한하고 다른 언어는 제한이 없도록 한다.
        if (getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("ja")) {
            // With 10, addSearchedItem stops adding rows once sectionSearched.count reaches 10.
            searchMaxCount = 10;
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_connection_list, container, false);

        btnNewConnect = view.findViewById(R.id.btn_new_connect);
        // Same entry point as the btn_new_connect branch of onItemClick: records the event and
        // asks the user before starting pairing.
        btnNewConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                GRApplication.getInstance().getTracker().trackEvent("connection", "new");
                showConfirmRemoteOnPCDialog();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        // Column count comes from resources, so header and placeholder rows must span this many
        // columns to fill a whole line.
        final int columnCount = getResources().getInteger(R.integer.connection_grid_columns);

        RecyclerView recyclerView = view.findViewById(R.id.list);

        GridLayoutManager layoutManager = new GridLayoutManager(context, columnCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The lookup can run before the adapter field is set; plain cells take one column.
                if (adapter == null) {
                    return 1;
                }

                int type = adapter.getItemViewType(position);
                switch (type) {
                    // These row types take the full width; every other type, including PC rows,
                    // takes a single cell.
                    case 10:
                    case 12:
                    case 13:
                        return columnCount;
                }
                return 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        // Built only the first time; adding the two headers first puts sectionRecent at index 0,
        // which updateRecentList relies on when it inserts the placeholder at index 1.
        if (adapter == null) {
            adapter = new ConnectionListAdapter(context);
            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);

            sectionRecent = new ConnectionSectionItem(0, R.string.connection_recent);
            sectionSearched = new ConnectionSectionItem(1, R.string.connection_searched);

            adapter.add(sectionRecent);
            adapter.add(sectionSearched);
        }

        recyclerView.setAdapter(adapter);

        // Dialog fragments come back after recreation without their click listeners, so they are
        // rebound here.
        restoreDialogs();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume");

        // Each resume reloads recents (which in turn requests relay states and restarts polling)
        // and sends a new broadcast search.
        loadRecentDevices();
        updateSearchDevices();

        PCItem restoreItem = AppSettings.getInstance().getRestorePcItem();

        if (restoreItem != null) {
            // The saved restore info is cleared before connecting, so a later resume does not try
            // the same restore again.
            AppSettings.getInstance().setRestoreInfo(null, null, 0);
            Logger.log(TAG, "restore : " + restoreItem.restoreCode);

            // An item without a restore code is dropped without connecting.
            if (!StringUtils.isEmpty(restoreItem.restoreCode)) {
                connect(restoreItem, true);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Polling stops while the fragment is not visible; the next onResume reload starts it
        // again through the state response.
        stopAutoRefreshTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        udpSocket.removeListener(this);
        udpSocket.disconnect();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Result of the pairing screen opened by openInputPairingActivity: the entered PIN is sent
        // to the relay, and RelayDeviceIdListener carries on with the device id it returns.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 9001) && (intent != null)) {
            showProgressDialog();

            String pincode = intent.getStringExtra("number");
            RelayApi.getInstance().requestPincodeMatch(pincode, new RelayDeviceIdListener(this));

            // Returning keeps the pairing result away from the presenter and the add-by-IP branch.
            return;
        }

        // Any other result goes to the current presenter first, which handles input-code results
        // for the connection in progress.
        if (serverConnector != null) {
            serverConnector.onInputCodeResult(requestCode, resultCode, intent);
        }

        if ((requestCode == ConnectionListActivity.REQUEST_ADD_BY_IP) && (intent != null)) {
            String ip = intent.getExtras().getString("ip");
            int port = intent.getExtras().getInt("port");
            String deviceId = ip + "/" + port;

            PCItem pcItem = new PCItem(deviceId, null, ip, port, deviceId, null);
            recentDeviceStore.add(pcItem);
        }
    }

    @Override
    public void onResponse(final PCItem pcItem) {
        // 서버의 정보를 수신했다.
        // 기존에 추가된 PCItem의 정보를 참조하여, 네트워크에서 검색된 PC의 목록을 얻는다.
        Logger.log(TAG, "[UDP] onResponse : " + pcItem.name + ", " + pcItem.ipAddress);

        // A device already in the searched list is not added twice, but a matching recent row is
        // still marked online and switched to the searched local address.
        addSearchedItem(pcItem);
        updateRecentItemToOnFromSearched(pcItem);
    }

    @Override
    public void onConnected() {
        Logger.log(TAG, "[UDP] onConnected");
        // 서버가 연결되었다.
    }

    @Override
    public void onDisconnected(final boolean dueToError) {
        Logger.log(TAG, "[UDP] onDisconnected");
        // 서버가 연결이 끊겼다.
        updateSearchedList();
    }

    @Override
    public void onConnectFailed(AbstractConnection.ConnectError e) {
        // 서버 연결을 실패하였다.
        Logger.log(TAG, "[UDP] onConnectFailed");
    }

    @Override
    public void onItemClick(final int position, final View view) {
        // A negative position (no adapter position) is ignored.
        if (position < 0) {
            return;
        }

        // The branch is chosen by the id of the view that was clicked inside the row, not by the
        // row type.
        if (view.getId() == R.id.info) {
            ConnectionItem item = adapter.getItem(position);

            if (item == sectionRecent) {
                showAlertRecentInfo();
            } else if (item == sectionSearched) {
                showAlertSearchInfo();
            }
        } else if (view.getId() == R.id.lay_more) {
            // Toggles collapsing of a section. Collapsing moves every row between this header and
            // the next header (or list end) into hiddenItems; expanding puts them back.
            ConnectionSectionItem item = (ConnectionSectionItem) adapter.getItem(position);

            if (item.hiddenItems == null) {
                item.hiddenItems = new ArrayList<>();
                int startIndex = adapter.indexOf(item) + 1;
                int endIndex = startIndex + item.hiddenItems.size();

                if (item == sectionRecent) {
                    endIndex = adapter.indexOf(sectionSearched);
                } else if (item == sectionSearched) {
                    endIndex = adapter.getCount();
                }

                // Removing from the end keeps lower indices valid, so hiddenItems ends up
                // reversed: rows A, B, C at 1..3 are stored as C, B, A.
                for (int i = endIndex - 1; i >= startIndex; i--) {
                    item.hiddenItems.add(adapter.remove(i));
                }

                // startIndex - 1 is the header itself, redrawn so it can show its collapsed state.
                adapter.notifyItemChanged(startIndex - 1);
                adapter.notifyItemRangeRemoved(startIndex, item.hiddenItems.size());
            } else {
                int startIndex = adapter.indexOf(item) + 1;
                int itemCount = item.hiddenItems.size();

                // Each row is inserted at the same index, which reverses the stored order again:
                // inserting C, then B, then A at index 1 gives A, B, C.
                for (ConnectionItem data : item.hiddenItems) {
                    adapter.add(startIndex, data);
                }

                item.hiddenItems = null;

                adapter.notifyItemChanged(startIndex - 1);
                adapter.notifyItemRangeInserted(startIndex, itemCount);
            }

            adapter.notifyItemChanged(position);
        } else if (view.getId() == R.id.action_refresh) {
            ConnectionSectionItem item = (ConnectionSectionItem) adapter.getItem(position);

            // Type 1 is the searched header and type 0 the recent header, as set when the headers
            // were built.
            if (item.getType() == 1) {
                updateSearchDevices();
            } else if (item.getType() == 0) {
                loadRecentDevices();
            }
        } else if (view.getId() == R.id.btn_new_connect) {
            GRApplication.getInstance().getTracker().trackEvent("connection", "new");
            showConfirmRemoteOnPCDialog();
        } else {
            // A plain tap is a normal connection, so the input-code step chosen through the
            // new-connection dialog is switched off.
            showStepOnInputAuth = false;
            ConnectionItem item = adapter.getItem(position);

            if (item instanceof ConnectionPCItem) {
                ConnectionPCItem connectionPCItem = (ConnectionPCItem) item;

                // Rows not marked online only show an alert; the online flag comes from the
                // broadcast search or the relay state reply.
                if (connectionPCItem.online) {
                    GRApplication.getInstance().getTracker().trackEvent("connection", "click", connectionPCItem.source == 0 ? "recent" : "searched");
                    connect(connectionPCItem.pcItem, false);
                } else {
                    showAlertPcRemoteOff();
                }
            }
        }
    }

    @Override
    public void onItemLongClick(final int position, final View view) {
        // Only PC rows (type 11) from the recent section (source 0) open the action menu; searched
        // rows have no menu.
        if (adapter.getItemViewType(position) == 11) {
            ConnectionPCItem item = (ConnectionPCItem) adapter.getItem(position);

            if (item.source == 0) {
                showItemActionDialog(item);
            }
        }
    }

    void connect(final PCItem pc, boolean restore) {
        // Called from asynchronous callbacks too, so nothing happens once the fragment is
        // detached.
        if (!isAdded()) {
            return;
        }

        showProgressDialog();

        // For a relay device, connectRelay first checks whether the same device was found on the
        // local network and then uses TCP to that address.
        if (pc.isRelayServer) {
            connectRelay(pc, true, restore);
        } else {
            connectTCP(pc, restore);
        }
    }

    private void loadRecentDevices() {
        recentDeviceStore.loadAll();
    }

    private void searchDevices() {
        // The old results are cleared before the broadcast; each reply then comes back through
        // onResponse.
        removeSearchItems();

        udpSocket.setAddress(ByteUtils.getBroadcastAddress(getActivity()));

        final Command c = new FindCommand("find");
        c.putArgument("target", "host");
        udpSocket.send(c);
    }

    private void removeRecentItem(ConnectionPCItem itemData) {
        // The row is removed from the adapter, the header count and the store; updateRecentList
        // then puts back the placeholder if the section is now empty.
        sectionRecent.count--;
        adapter.remove(itemData);
        recentDeviceStore.remove(itemData.pcItem);
        updateRecentList();
    }

    /**
     * Empties the recent section without touching the store. When expanded, the last row before
     * the searched header is removed until the two headers touch: with headers at 0 and 3, rows 2
     * then 1 are removed.
     */
    private void removeRecentItemsOnList() {
        sectionRecent.count = 0;

        if (sectionRecent.hiddenItems == null) {
            int startIndex = adapter.indexOf(sectionRecent);
            int endIndex = adapter.indexOf(sectionSearched) - 1;

            while (endIndex - startIndex > 0) {
                adapter.remove(endIndex);

                startIndex = adapter.indexOf(sectionRecent);
                // Indices are read again after each removal because every removal shifts the
                // searched header up by one.
                endIndex = adapter.indexOf(sectionSearched) - 1;
            }
        } else {
            sectionRecent.hiddenItems.clear();
        }
    }

    private void removeSearchItems() {
        // Everything after the searched header goes, placeholder included; updateSearchedList then
        // adds the placeholder again.
        sectionSearched.count = 0;

        if (sectionSearched.hiddenItems == null) {
            int pos = adapter.indexOf(sectionSearched) + 1;

            while (pos <= adapter.getCount() - 1) {
                adapter.remove(pos);
            }
        } else {
            sectionSearched.hiddenItems.clear();
        }

        updateSearchedList();
    }

    private ArrayList<ConnectionItem> getRecentItems() {
        // When the section is collapsed, the hiddenItems list itself is returned, not a copy.
        ArrayList<ConnectionItem> items = sectionRecent.hiddenItems;

        if (items == null) {
            int startIndex = adapter.indexOf(sectionRecent) + 1;
            int endIndex = adapter.indexOf(sectionSearched);

            // When expanded, a new list is built from the rows between the two headers; null means
            // the headers are adjacent. The list can hold the placeholder, so callers keep only
            // ConnectionPCItem entries.
            if (endIndex - startIndex > 0) {
                items = new ArrayList<>();

                for (int i = startIndex; i < endIndex; i++) {
                    items.add(adapter.getItem(i));
                }
            } else {
                items = null;
            }
        }

        return items;
    }

    /**
     * Looks in the searched section the same way getRecentItems does for recents, and returns the
     * PCItem held by the matching row rather than the row.
     */
    private PCItem findSearchItem(final String deviceId) {
        PCItem foundItem = null;

        ArrayList<ConnectionItem> items = sectionSearched.hiddenItems;

        if (items == null) {
            int startIndex = adapter.indexOf(sectionSearched) + 1;
            int endIndex = adapter.getCount();

            if (endIndex - startIndex > 0) {
                items = new ArrayList<>();

                for (int i = startIndex; i < endIndex; ++i) {
                    items.add(adapter.getItem(i));
                }
            } else {
                items = null;
            }
        }

        if (items != null) {
            for (ConnectionItem data : items) {
                if (data instanceof ConnectionPCItem) {
                    ConnectionPCItem pcItem = (ConnectionPCItem) data;

                    if (pcItem.pcItem.deviceId.equals(deviceId)) {
                        foundItem = pcItem.pcItem;
                        break;
                    }
                }
            }
        }

        return foundItem;
    }

    /**
     * Returns the row, not its PCItem, so callers can change its online flag and redraw it.
     */
    private ConnectionPCItem findRecentItem(String deviceId) {
        ConnectionPCItem foundItem = null;
        ArrayList<ConnectionItem> items = getRecentItems();

        if (items != null) {
            for (ConnectionItem data : items) {
                if (data instanceof ConnectionPCItem) {
                    ConnectionPCItem pcItem = (ConnectionPCItem) data;

                    if (pcItem.pcItem.deviceId.equals(deviceId)) {
                        foundItem = pcItem;
                        break;
                    }
                }
            }
        }

        return foundItem;
    }

    /**
     * Handles a single item sent by the store. A known device has its row's PCItem replaced and
     * keeps its online flag; a new one is added and the placeholder updated.
     */
    private void addRecentItem(PCItem pc) {
        ConnectionPCItem connectPcItem = findRecentItem(pc.deviceId);

        if (connectPcItem != null) {
            // 기존 별칭 유지해준다.
            pc.alias = connectPcItem.pcItem.alias;
            connectPcItem.pcItem = pc;
        } else {
            ConnectionPCItem pcItem = new ConnectionPCItem(0, pc);
            addRecentItem(pcItem);
            updateRecentList();
        }
    }

    /**
     * The online flag comes from whether the device is in the searched list. New rows go just
     * before the searched header, that is, at the end of the recent section, or into hiddenItems
     * when collapsed. The placeholder is left as is, so callers run updateRecentList.
     */
    private void addRecentItem(ConnectionPCItem pcItem) {
        ConnectionPCItem recentItem = findRecentItem(pcItem.pcItem.deviceId);
        PCItem searchedItem = findSearchItem(pcItem.pcItem.deviceId);
        boolean alive = (searchedItem != null);

        if (recentItem == null) {
            pcItem.online = alive;
            sectionRecent.count++;

            if (sectionRecent.hiddenItems != null) {
                sectionRecent.hiddenItems.add(pcItem);
            } else {
                int pos = adapter.indexOf(sectionSearched);
                adapter.add(pos, pcItem);
            }
        } else {
            recentItem.online = alive;
        }
    }

    private void addSearchedItem(PCItem pc) {
        PCItem entry = findSearchItem(pc.deviceId);

        if (entry == null) {
            ConnectionPCItem pcItem = new ConnectionPCItem(1, pc);
            addSearchedItem(pcItem);
        }
    }

    private void addSearchedItem(ConnectionPCItem pcItem) {
        // With searchMaxCount 10 and count 10, the reply is dropped; with NO_LIMIT the first test
        // fails and nothing is capped.
        if ((searchMaxCount > NO_LIMIT) && (searchMaxCount <= sectionSearched.count)) {
            return;
        }

        // A device that answered the broadcast counts as online.
        pcItem.online = true;
        sectionSearched.count++;

        if (sectionSearched.hiddenItems != null) {
            sectionSearched.hiddenItems.add(pcItem);
        } else {
            adapter.add(pcItem);
        }

        updateSearchedList();
    }

    /**
     * Handles the full list from the store; known devices only get their online flag refreshed by
     * addRecentItem. The old timer is stopped, and PcStateListener starts a new one with the
     * period from the relay reply.
     */
    private void onLoadedRecentItems(ArrayList<PCItem> items) {
        if (items != null) {
            for (PCItem item : items) {
                ConnectionPCItem pcItem = new ConnectionPCItem(0, item);
                addRecentItem(pcItem);
            }
        }

        updateRecentList();

        stopAutoRefreshTimer();
        requestPcState(getRecentItems());
    }

    /**
     * Sends one relay request for every recent row with a non-empty device id.
     */
    private void requestPcState(ArrayList<ConnectionItem> items) {
        if (items == null) {
            return;
        }

        ArrayList<String> deviceIds = new ArrayList<>();

        for (ConnectionItem data : items) {
            if (data instanceof ConnectionPCItem) {
                ConnectionPCItem pcItem = (ConnectionPCItem) data;

                if ((pcItem.pcItem != null) && !StringUtils.isEmpty(pcItem.pcItem.deviceId)) {
                    deviceIds.add(pcItem.pcItem.deviceId);
                }
            }
        }

        // Without ids no request goes out, so no state reply arrives to restart polling after
        // onLoadedRecentItems stopped it.
        if (deviceIds.isEmpty()) {
            return;
        }

        RelayApi.getInstance().requestStates(deviceIds, new PcStateListener(this));
    }

    /**
     * Called for devices the relay reports with state 1; only the row's flag changes, so the next
     * tap connects through the relay.
     */
    public void updateRecentItemToOnFromRelay(final String deviceId) {
        ConnectionPCItem pcItem = findRecentItem(deviceId);

        if ((pcItem != null) && (pcItem.pcItem != null)) {
            Logger.log(TAG, "updateRecentItemToOnFromRelay : " + deviceId + " is alive");
            pcItem.online = true;

            adapter.notifyItemChanged(adapter.indexOf(pcItem));
        }
    }

    /**
     * Takes the PCItem from the searched list; its address and port are copied into the PCItem
     * held by the recent row.
     */
    public void updateRecentItemToOnFromSearched(final PCItem searchPcItem) {
        ConnectionPCItem pcItem = findRecentItem(searchPcItem.deviceId);

        if ((pcItem != null) && (pcItem.pcItem != null)) {
            Logger.log(TAG, "updateRecentItemToOnFromSearched : " + searchPcItem.ipAddress + " is alive");
            pcItem.online = true;

            // 네트워크에서 검색된 주소로 로컬 연결하도록 바꾼다.
            if (pcItem.pcItem != null) {
                // The recent row's PCItem is changed in place, so a later tap on it goes through
                // connectTCP to the local address instead of the relay.
                pcItem.pcItem.isRelayServer = false;
                pcItem.pcItem.ipAddress = searchPcItem.ipAddress;
                pcItem.pcItem.port = searchPcItem.port;
            }

            adapter.notifyItemChanged(adapter.indexOf(pcItem));
        }
    }

    /**
     * Refreshes the searched section from the network through searchDevices.
     */
    private void updateSearchDevices() {
        udpSocket.setAddress(ByteUtils.getBroadcastAddress(getActivity()));

        searchDevices();
    }

    /**
     * Keeps the recent placeholder and the new-connect button in step with the rows. The button is
     * shown when the section has devices and hidden when it only has the placeholder.
     */
    private void updateRecentList() {
        if (sectionRecent.hiddenItems == null) {
            btnNewConnect.setVisibility(View.VISIBLE);

            int pos = adapter.indexOf(sectionRecent);
            // Type 12 right after the header is the placeholder; when a PC row (type 11) follows
            // it, the placeholder is dropped.
            if (adapter.getItemViewType(pos + 1) == 12) {
                if (adapter.getItemViewType(pos + 2) == 11) {
                    adapter.remove(pos + 1);
                } else {
                    btnNewConnect.setVisibility(View.GONE);
                }
            } else {
                int startIndex = adapter.indexOf(sectionRecent);
                int endIndex = adapter.indexOf(sectionSearched) - 1;

                // With the recent header at 0 and the searched header at 1, endIndex - startIndex
                // is 0 and the placeholder goes in at index 1.
                if (endIndex - startIndex == 0) {
                    adapter.add(1, emptyRecent);
                    btnNewConnect.setVisibility(View.GONE);
                }
            }
        } else {
            // While collapsed, the header's count is the only measure of whether the section has
            // devices.
            if (sectionRecent.count == 0) {
                btnNewConnect.setVisibility(View.GONE);
            } else {
                btnNewConnect.setVisibility(View.VISIBLE);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps exactly one placeholder under the searched header when it has no devices. When
     * expanded, a type 13 row directly after the header is removed only when another row follows
     * it; an empty tail gets emptySearched.
     */
    private void updateSearchedList() {
        if (sectionSearched.hiddenItems == null) {
            int pos = adapter.indexOf(sectionSearched);
            if (pos + 1 < adapter.getCount()) {
                if (adapter.getItemViewType(pos + 1) == 13) {
                    if (pos + 2 < adapter.getCount()) {
                        adapter.remove(pos + 1);
                    }
                } else {
                    pos = adapter.indexOf(sectionSearched);
                    if ((adapter.getCount() - 1) - pos == 0) {
                        adapter.add(emptySearched);
                    }
                }
            } else {
                adapter.add(emptySearched);
            }
        } else {
            // While collapsed, the placeholder is taken out and put back only when nothing else is
            // hidden, so it never sits beside device rows.
            sectionSearched.hiddenItems.remove(emptySearched);

            if (sectionSearched.hiddenItems.size() == 0) {
                sectionSearched.hiddenItems.add(emptySearched);
            }
        }

        adapter.notifyDataSetChanged();
    }

    private void startAutoRefreshTimer(long delay) {
        // At most one timer runs; a second start is ignored until stopAutoRefreshTimer clears the
        // field.
        if (stateUpdateTimer == null) {
            if (stateRequestTerm != 0) {
                Logger.log(TAG, "start auto refresh timer : " + stateRequestTerm);

                // Timer runs its task on its own thread; the reload results still arrive through
                // RecentItemsHandler. With term 30 and delay 30000, the first run is after 30000
                // ms and then every 30000 ms.
                stateUpdateTimer = new Timer();
                stateUpdateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Logger.log(TAG, "auto refresh - pc state");
                        loadRecentDevices();
                    }
                }, delay, stateRequestTerm * 1000);
            }
        }
    }

    /**
     * Cancelling drops any pending runs; clearing the field lets startAutoRefreshTimer create a
     * new timer.
     */
    private void stopAutoRefreshTimer() {
        if (stateUpdateTimer != null) {
            Logger.log(TAG, "stop auto refresh timer");
            stateUpdateTimer.cancel();
            stateUpdateTimer = null;
        }
    }

    private void showConfirmRemoteOnPCDialog() {
        // The tag lookup prevents a second copy when the dialog is already shown, for example
        // after recreation.
        MessageDialogFragment dialog = (MessageDialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG_CONFIRM_PC_REMOTE);

        if (dialog == null) {
            dialog = MessageDialogFragment.create(
                    0,
                    R.string.confirm_pc_remote,
                    R.string.yes,
                    R.string.no);

            dialog.setOnClickListener(new ConfirmRemoteListener());

            dialog.show(getFragmentManager(), TAG_DIALOG_CONFIRM_PC_REMOTE);
        }
    }

    private void showAlertPcRemoteOff() {
        MessageDialogFragment dialog = (MessageDialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG_ALERT_REMOTE_OFF);

        if (dialog == null) {
            dialog = MessageDialogFragment.create(R.string.alert,
                    R.string.alert_pc_remote_off,
                    R.string.ok);

            dialog.show(getFragmentManager(), TAG_DIALOG_ALERT_REMOTE_OFF);
        }
    }

    private void showAlertRecentInfo() {
        MessageDialogFragment dialog = (MessageDialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG_ALERT_RECENT);

        if (dialog == null) {
            dialog = MessageDialogFragment.create(
                    R.string.connection_recent,
                    R.string.connection_recent_info,
                    R.string.ok);

            dialog.show(getFragmentManager(), TAG_DIALOG_ALERT_RECENT);
        }
    }

    private void showAlertSearchInfo() {
        MessageDialogFragment dialog = (MessageDialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG_ALERT_SEARCH);

        if (dialog == null) {
            dialog = MessageDialogFragment.create(R.string.connection_searched, R.string.connection_search_info, R.string.ok);

            dialog.show(getFragmentManager(), TAG_DIALOG_ALERT_SEARCH);
        }
    }

    /**
     * The order of the strings in connection_item_actions must match the indexes 0, 1 and 2
     * handled by ItemActionListener.
     */
    private void showItemActionDialog(ConnectionPCItem item) {
        if (!isAdded()) {
            return;
        }

        actionItem = item;
        ListDialogFragment dialog = (ListDialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG_ITEM_ACTION);

        if (dialog == null) {
            String[] items = getResources().getStringArray(R.array.connection_item_actions);

            dialog = ListDialogFragment.create(item.pcItem.name, items, R.string.cancel);

            dialog.setOnClickListener(new ItemActionListener(item));
            dialog.show(getFragmentManager(), TAG_DIALOG_ITEM_ACTION);
        }
    }

    /**
     * The field is the alias when one is set, otherwise the device name.
     */
    private void showAliasInputDialog(ConnectionPCItem item) {
        actionItem = item;
        InputDialogFragment dialog = (InputDialogFragment) getFragmentManager().findFragmentByTag(TAG_DIALOG_INPUT_ALIAS);

        if (dialog == null) {
            String name = item.pcItem.name;

            if (!StringUtils.isEmpty(item.pcItem.alias)) {
                name = actionItem.pcItem.alias;
            }

            dialog = InputDialogFragment.create(
                    R.string.connection_alias,
                    name,
                    R.string.connection_alias_hint,
                    R.string.ok,
                    R.string.cancel);

            dialog.setOnClickListener(new AliasInputListener(actionItem));
            dialog.show(getFragmentManager(), TAG_DIALOG_INPUT_ALIAS);
        }
    }

    /**
     * Only one progress dialog is shown at a time; cancelling it cancels the presenter in use, if
     * any.
     */
    void showProgressDialog() {
        FragmentManager fm = getFragmentManager();

        if (fm.findFragmentByTag(TAG_DIALOG_PROGRESS) == null) {
            ProgressDialogFragment frag = ProgressDialogFragment.newInstance(true);

            frag.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    if (serverConnector != null) {
                        serverConnector.cancel();
                    }
                }
            });

            frag.show(fm, TAG_DIALOG_PROGRESS);
        }
    }

    void dismissProgressDialog() {
        FragmentManager fm = getFragmentManager();

        // Relay callbacks can arrive after the fragment has left its manager.
        if (fm == null) {
            return;
        }

        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(TAG_DIALOG_PROGRESS);

        if ((fragment != null) && fragment.isAdded()) {
            // Allowing state loss lets a late callback close the dialog even after the activity
            // has saved its state.
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Rebinds listeners to dialogs that came back after recreation, using the actionItem kept by
     * the retained instance.
     */
    private void restoreDialogs() {
        FragmentManager fm = getFragmentManager();
        ListDialogFragment itemActionDialog = (ListDialogFragment) fm.findFragmentByTag(TAG_DIALOG_ITEM_ACTION);

        if (itemActionDialog != null) {
            itemActionDialog.setOnClickListener(new ItemActionListener(actionItem));
        }

        InputDialogFragment aliasInputDialog = (InputDialogFragment) fm.findFragmentByTag(TAG_DIALOG_INPUT_ALIAS);

        if (aliasInputDialog != null) {
            aliasInputDialog.setOnClickListener(new AliasInputListener(actionItem));
        }

        MessageDialogFragment confirmRemoteDialog = (MessageDialogFragment) fm.findFragmentByTag(TAG_DIALOG_CONFIRM_PC_REMOTE);

        if (confirmRemoteDialog != null) {
            confirmRemoteDialog.setOnClickListener(new ConfirmRemoteListener());
        }
    }

    /**
     * With checkInSearchList, a device that also answered the broadcast is reached by TCP at its
     * local address, carrying over the restore code; otherwise the relay is asked for its address
     * and RelayPcInfoListener continues.
     */
    void connectRelay(PCItem pc, boolean checkInSearchList, final boolean restore) {
        if (!checkInSearchList) {
            RelayApi.getInstance().requestRelay(pc.deviceId, new RelayPcInfoListener(this, pc, restore));
        } else {
            PCItem entry = findSearchItem(pc.deviceId);

            if (entry != null) {
                entry.restoreCode = pc.restoreCode;
                connectTCP(entry, restore);
            } else {
                RelayApi.getInstance().requestRelay(pc.deviceId, new RelayPcInfoListener(this, pc, restore));
            }
        }
    }

    /**
     * A new presenter is made for every attempt, so older presenters no longer receive cancel or
     * activity results.
     */
    private void connectTCP(PCItem pc, boolean isRestore) {
        GRApplication.getInstance().getTracker().trackEvent("connection", "connect",
                ((pc.isRelayServer) ? "relay" : "local") + ((isRestore) ? "-restore" : ""));
        serverConnector = new ConnectionPresenter(this, pc);
        serverConnector.setReconnect(isRestore);
        serverConnector.setInputCodeMode(showStepOnInputAuth);
        serverConnector.connect();
    }

    private void openInputPairingActivity() {
        // Request code 9001 is the one onActivityResult treats as the pairing result.
        Intent intent = InputCodeActivity.createIntent(getContext(), null, 0, true);
        startActivityForResult(intent, 9001);
    }

    private void openInstallGuideActivity() {
        startActivity(InstallGuideActivity.create(getContext()));
    }

    /**
     * The weak reference lets the fragment be collected while store messages are pending; messages
     * are ignored once the fragment is detached.
     */
    static class RecentItemsHandler extends Handler {
        WeakReference<ConnectionListFragment> fragmentRef;

        RecentItemsHandler(ConnectionListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            ConnectionListFragment fragment = fragmentRef.get();

            if ((fragment != null) && fragment.isAdded()) {
                switch (msg.what) {
                    // Message 0 carries the full recent list, possibly null; message 1 carries one
                    // PCItem.
                    case 0:
                        if (msg.obj == null) {
                            fragment.onLoadedRecentItems(null);
                        } else {
                            fragment.onLoadedRecentItems((ArrayList<PCItem>) msg.obj);
                        }

                        break;

                    case 1:
                        fragment.addRecentItem((PCItem) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * Handles the relay's address lookup: on success the PCItem is marked as a relay target with
     * the returned address and port before connectTCP; any failure closes the progress dialog and
     * shows an unreachable toast.
     */
    static class RelayPcInfoListener implements Callback<RelayConnectInfo> {
        WeakReference<ConnectionListFragment> fragmentRef;
        PCItem pcItem;
        boolean restoreAfterConnect;

        RelayPcInfoListener(ConnectionListFragment fragment, final PCItem pc, final boolean restore) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.pcItem = pc;
            this.restoreAfterConnect = restore;
        }

        @Override
        public void onResponse(final RelayConnectInfo response) {
            Logger.log(TAG, "RelayPcInfoResponseListener - onResponse : ip - " + ((response == null) ? "null" : response.result + "/" + response.ip + "/" + response.port));

            if (response != null) {
                ResultCode resultCode = response.result;

                if (resultCode == ResultCode.SUCCESS) {
                    // The PCItem is updated even when the fragment is gone, since the same object
                    // may also be held by a list row.
                    pcItem.isRelayServer = true;
                    pcItem.ipAddress = response.ip;
                    pcItem.port = response.port;

                    ConnectionListFragment fragment = fragmentRef.get();

                    if ((fragment != null) && fragment.isAdded()) {
                        fragment.connectTCP(pcItem, restoreAfterConnect);
                    }
                } else {
                    handleError(resultCode);
                }
            } else {
                handleError(ResultCode.ERROR_DEFAULT);
            }
        }

        @Override
        public void onFailure() {
            Logger.log(TAG, "RelayPcInfoResponseListener - onFailure");
            handleError(ResultCode.ERROR_DEFAULT);
        }

        private void handleError(ResultCode resultCode) {
            ConnectionListFragment fragment = fragmentRef.get();

            if ((fragment != null) && fragment.isAdded()) {
                fragment.dismissProgressDialog();
                Toast.makeText(fragment.getContext(), R.string.alert_unreachable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles the PIN match reply: a success gives the device id, which becomes a PCItem with only
     * that id and is connected through connectRelay, checking the searched list first.
     */
    static class RelayDeviceIdListener implements Callback<RelayStateResult> {
        WeakReference<ConnectionListFragment> fragmentRef;

        RelayDeviceIdListener(ConnectionListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onResponse(final RelayStateResult response) {
            Logger.log(TAG, "RelayDeviceIdInfoResponseListener - onResponse : " + ((response == null) ? "null" : response.result + "/" + response.udid));

            if (response != null) {
                ResultCode resultCode = response.result;

                if (resultCode == ResultCode.SUCCESS) {
                    ConnectionListFragment fragment = fragmentRef.get();

                    if ((fragment != null) && fragment.isAdded()) {
                        PCItem pcItem = new PCItem();
                        pcItem.deviceId = response.udid;
                        fragment.connectRelay(pcItem, true, false);
                    }
                } else {
                    handleError(resultCode);
                }
            } else {
                handleError(ResultCode.ERROR_DEFAULT);
            }
        }

        @Override
        public void onFailure() {
            Logger.log(TAG, "RelayDeviceIdInfoResponseListener - onFailure");
            handleError(ResultCode.ERROR_DEFAULT);
        }

        private void handleError(ResultCode resultCode) {
            ConnectionListFragment fragment = fragmentRef.get();

            if ((fragment != null) && fragment.isAdded()) {
                fragment.dismissProgressDialog();
                Toast.makeText(fragment.getContext(), R.string.alert_pin_failed, Toast.LENGTH_SHORT).show();
                // After a failed match the pairing screen opens again so the user can enter
                // another PIN.
                fragment.openInputPairingActivity();
            }
        }
    }

    /**
     * Applies relay states to the recent rows and stores the returned polling period; a failed
     * request does nothing, so polling stays stopped until the next reload.
     */
    static class PcStateListener implements Callback<RelayStateListResult> {
        WeakReference<ConnectionListFragment> fragmentRef;

        PcStateListener(ConnectionListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onResponse(final RelayStateListResult response) {
            ConnectionListFragment fragment = fragmentRef.get();

            if ((fragment != null) && fragment.isAdded() && (response != null)) {
                fragment.stateRequestTerm = response.term;

                List<RelayStateResult> list = response.results;

                if (list != null) {
                    for (RelayStateResult result : list) {
                        Logger.log("RelayServerApi", "state : " + result.udid + " , " + result.state);

                        // For any state other than 1, a device found on the local network is still
                        // marked online, with its local address.
                        if (result.state == 1) {
                            fragment.updateRecentItemToOnFromRelay(result.udid);
                        } else {
                            PCItem pc = fragment.findSearchItem(result.udid);
                            if (pc != null) {
                                fragment.updateRecentItemToOnFromSearched(pc);
                            }
                        }
                    }
                }

                // Restarts polling with the term from this response, since onLoadedRecentItems
                // stopped the old timer. Only while resumed: onStop stopped it, and onResume loads
                // again, which restarts it.
                if (fragment.isResumed()) {
                    // The first run is one period away: with term 30 the delay is 30000 ms.
                    fragment.startAutoRefreshTimer(fragment.stateRequestTerm * 1000);
                }
            }
        }

        @Override
        public void onFailure() {
        }
    }

    class ItemActionListener implements DialogInterface.OnClickListener {
        ConnectionPCItem pcItem;

        ItemActionListener(ConnectionPCItem item) {
            this.pcItem = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            if (!isAdded()) {
                return;
            }

            // which is the index of the chosen entry in connection_item_actions: connect, rename,
            // remove.
            if (which == 0) {
                connect(pcItem.pcItem, false);
            } else if (which == 1) {
                showAliasInputDialog(pcItem);
            } else if (which == 2) {
                removeRecentItem(pcItem);
            }
        }
    }

    class AliasInputListener implements InputDialogFragment.OnInputListener {
        ConnectionPCItem pcItem;

        AliasInputListener(ConnectionPCItem item) {
            this.pcItem = item;
        }

        /**
         * Only the positive button saves; the input, even when empty, is stored as the alias and
         * the row is redrawn.
         */
        @Override
        public void onInput(DialogInterface dialog, int which, String input) {
            dialog.dismiss();

            if (!isAdded()) {
                return;
            }

            if (which == DialogInterface.BUTTON_POSITIVE) {
                PCItem entry = pcItem.pcItem;
                entry.alias = input;
                recentDeviceStore.update(entry);

                adapter.notifyItemChanged(adapter.indexOf(pcItem));
            }
        }
    }

    private class ConfirmRemoteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Yes opens pairing with the input-code step switched on; no opens the install guide;
            // the dialog is dismissed in both cases.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                showStepOnInputAuth = true;
                openInputPairingActivity();
                GRApplication.getInstance().getTracker().trackEvent("installGuide", "pc_remote", "yes");
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                openInstallGuideActivity();
                GRApplication.getInstance().getTracker().trackEvent("installGuide", "pc_remote", "no");
            }

            dialog.dismiss();
        }
    }
}
