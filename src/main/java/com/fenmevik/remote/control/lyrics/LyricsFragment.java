/*
 * Shows time-synced lyrics for the remote player of type GOM_AUDIO in a RecyclerView, and
 * highlights and scrolls to the line that matches the playback position each player-state update
 * reports. onCreateView builds the views and adapter, requests album art and registers with
 * ConnectionManager. onViewCreated then restores saved rows and currentUrl and compares them with
 * the player's ImageContentState to clear, request a sync or reload. loadLyrics starts a
 * LyricsTask that fetches and parses the lyrics over HTTP off the main thread and hands them back
 * through a weak reference to showLyrics. The adapter, currentUrl and lyricsTask are the state
 * these paths share.
 */
package com.fenmevik.remote.control.lyrics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.R;
import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.PlayerStateListener;
import com.fenmevik.remote.common.RecyclerViewAdapter;
import com.fenmevik.remote.common.RecyclerViewHolder;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.common.util.VersionUtils;
import com.fenmevik.remote.connection.AbstractConnection;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.connection.socket.RemoteResponse;
import com.fenmevik.remote.control.GomAppInvokerDelegateFragment;
import com.fenmevik.remote.data.ImageContentState;
import com.fenmevik.remote.data.LyricsData;
import com.fenmevik.remote.data.LyricsUnit;
import com.fenmevik.remote.data.PlaybackCommand;
import com.fenmevik.remote.data.PlayerState;
import com.fenmevik.remote.data.PlayerType;
import com.fenmevik.remote.data.parser.LyricsParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Player-state updates drive highlighting and clearing; of the connection callbacks, only
 * onResponse does any work.
 */
public class LyricsFragment extends GomAppInvokerDelegateFragment implements PlayerStateListener, AbstractConnection.ConnectionListener<RemoteResponse> {
    private ImageView bgImage;
    private View albumArtEffect;
    private View progressView;
    private View emptyView;
    private TextView emptyText;
    /**
     * Top padding in pixels for the empty view while the player is loaded; refreshGomAudioState
     * uses a fixed 10 otherwise.
     */
    private int emptyPadding;
    private Button launchButton;

    /**
     * At most one fetch is tracked; loadLyrics and onDestroy cancel it before dropping it.
     */
    private LyricsTask lyricsTask;
    private LyricsAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * URL of the lyrics shown or being loaded; null means none, so the next showLyricsFor with any
     * URL triggers a load, and it is saved across instance-state restores.
     */
    private String currentUrl = null;

    public LyricsFragment() {
    }

    public static LyricsFragment newInstance() {
        return new LyricsFragment();
    }

    /**
     * Picks the row being sung: the loop finds the first item whose time is at least current,
     * selects the one before it (clamped to 0), and falls back to the last row when none is
     * reached; this assumes rows are in ascending time order. Example: rows at 0, 15000 and 32000
     * with current 31200 select row 1, while current 40000 selects row 2.
     */
    private void scrollToLyric(int time, int latency)
    {
        if (isAdded() == false || adapter == null || adapter.getCount() == 0)
            return;

        // status.position is in seconds and is scaled to match item.time in milliseconds, plus the
        // one-second offset and the reported latency. For example, time=30 and latency=200 give
        // 31200.
        int current = (time * 1000) + 1000 + latency; // 오프셋을 위해 1초 추가.
        int index = -1;
        for(int i=0;i<adapter.getCount();i++) {
            LyricsItem item = adapter.getItem(i);
            if (item.time < current)
                continue;

            index = i - 1;
            if (index==-1) index=0;
            break;
        }

        if (index == -1)
            index = adapter.getCount() - 1;

        adapter.setSelectedPosition(index);

        int offset = (int)(this.layoutManager.getHeight() * 0.2);
        this.layoutManager.scrollToPositionWithOffset(index, offset);
    }

    /**
     * Clears the rows and shows the spinner before fetching. The previous task is cancelled so its
     * result cannot append to the new list, because a cancelled AsyncTask skips onPostExecute.
     * Callers set currentUrl themselves.
     */
    private void loadLyrics(String source, String url)
    {
        adapter.clear();
        adapter.notifyDataSetChanged();
        progressView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        if (this.lyricsTask != null) {
            this.lyricsTask.cancel(true);
            this.lyricsTask = null;
        }

        this.lyricsTask = new LyricsTask(this, source, url);
        // No arguments are needed, since the task reads source and url from its fields.
        this.lyricsTask.execute(new String[0]);
    }

    /**
     * Only changes the message text; visibility is managed by the callers.
     */
    private void showEmptyMessage(boolean isLyricsEmpty)
    {
        if ( isLyricsEmpty )
            this.emptyText.setText(R.string.no_lyrics);
        else
            this.emptyText.setText(R.string.no_musics);
    }

    /**
     * Resetting currentUrl means the next song's URL is never mistaken for the one already shown.
     */
    private void clearLyrics()
    {
        currentUrl = null;
        adapter.clear();
        adapter.notifyDataSetChanged();
        progressView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        bgImage.setImageBitmap(null);
        albumArtEffect.setVisibility(View.GONE);
    }

    /**
     * If the player reports loaded, the launch button is hidden; otherwise the empty view prompts
     * the user to start the player and offers the button. The cast assumes ConnectionManager
     * stores an ImageContentState for GOM_AUDIO.
     */
    private void refreshGomAudioState()
    {
        ImageContentState copied = (ImageContentState)ConnectionManager.getInstance().getData(PlayerType.GOM_AUDIO);
        if ( copied.getLoaded() ) {
            this.launchButton.setVisibility(View.GONE);
            this.emptyView.setPadding(0, this.emptyPadding, 0, 0);
        } else {
            this.emptyText.setText(R.string.alert_lyrics_run_gomaudio);
            this.launchButton.setVisibility(View.VISIBLE);
            this.emptyView.setPadding(0, 10, 0, 0);
        }
    }

    /**
     * The album-art effect overlay is visible only while a bitmap is set.
     */
    public void setAlbumArt(Bitmap bitmap)
    {
        this.bgImage.setImageBitmap(null);
        this.bgImage.setImageBitmap(bitmap);
        if (bitmap != null)
            albumArtEffect.setVisibility(View.VISIBLE);
        else
            albumArtEffect.setVisibility(View.GONE);
    }

    /**
     * Appends without clearing and relies on loadLyrics having emptied the adapter first. A null
     * result, from a failed or non-200 fetch, leaves the empty view showing. Each key is a start
     * time in milliseconds, and its unit array becomes one row.
     */
    public void showLyrics(LyricsData lyrics)
    {
        this.progressView.setVisibility(View.GONE);
        if(lyrics==null || lyrics.lyrics ==null) {
            this.emptyView.setVisibility(View.VISIBLE);
            return;
        }

        for(int i=0; i<lyrics.lyrics.size(); i++) {
            int key = lyrics.lyrics.keyAt(i);
            LyricsUnit[] tab = lyrics.lyrics.get(key);
            LyricsItem item = new LyricsItem(key, tab);
            adapter.add(item);
        }
        adapter.notifyDataSetChanged();

        if (adapter.getCount() == 0)
            this.emptyView.setVisibility(View.VISIBLE);
        else
            this.emptyView.setVisibility(View.GONE);
    }

    /**
     * A null or CLOSE state clears everything; STOP shows the no-music text; any other state shows
     * the no-lyrics text, which is visible only when there are no rows. The highlight is updated
     * on every non-closed update.
     */
    @Override
    public void onPlayerStateUpdated(PlayerState status) {
        if (isAdded() == false)
            return;

        if (status.playState == null || status.playState == PlaybackCommand.CLOSE) {
            // audio가 꺼져있을 때는 가사를 비운다.
            this.showEmptyMessage(false);
            clearLyrics();
        } else {
            if (status.playState == PlaybackCommand.STOP)
                this.showEmptyMessage(false);
            else
                this.showEmptyMessage(true);
            this.scrollToLyric(status.position, status.networkDelay);
        }
    }

    @Override public void onConnected() {}
    @Override public void onConnectFailed(AbstractConnection.ConnectError error) {}
    @Override
    public void onDisconnected(boolean fromClient) {}

    @Override
    public void onResponse(RemoteResponse msg) {
        String command = msg.getCommand();
        // Only a "run" response for GOM_AUDIO matters here, because it may change whether the
        // launch prompt is needed.
        if (StringUtils.isBlank(command) == false && msg.getTargetApp() == PlayerType.GOM_AUDIO && "run".equals(command)) {
            refreshGomAudioState();
        }
    }

    /**
     * A blank source is ignored, and "err" empties the list and forgets currentUrl. A non-blank
     * currentUrl equal to urlString skips reloading, so repeated calls for the same song fetch
     * only once.
     */
    public void showLyricsFor(String source, String urlString)
    {
        if (StringUtils.isBlank(source)) {
            // source가 없으면 처리하지 않는다.
        } else if (source.equals("err")) {
            adapter.clear();
            adapter.notifyDataSetChanged();
            progressView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            currentUrl = null;
        } else if (StringUtils.isBlank(currentUrl) == false && urlString.equals(currentUrl)) {
            // 동일 음악, 가사를 다시 불러오지 않음
        } else {
            loadLyrics(source, urlString);
            currentUrl = urlString;
        }
    }

    /**
     * Drops the current art before asking the player for new art; this method does not wait for a
     * reply.
     */
    public void requestAlbumArt()
    {
        bgImage.setImageBitmap(null);
        albumArtEffect.setVisibility(View.GONE);
        ConnectionManager.getInstance().sendRequest(new Command("albumart", PlayerType.GOM_AUDIO));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frg_lyrics, container, false);

        bgImage = view.findViewById(R.id.img_bg);
        albumArtEffect = view.findViewById(R.id.effect_albumart);
        albumArtEffect.setVisibility(View.GONE); // 이미지가 로드 되었을 때에만 보임.

        this.progressView = view.findViewById(R.id.progress);
        this.progressView.setVisibility(View.GONE);

        this.emptyPadding = getResources().getDimensionPixelOffset(R.dimen.default_emptyview_padding);
        this.emptyView = view.findViewById(R.id.empty);
        this.emptyView.setVisibility(View.VISIBLE); // 최초에는 항상 보임(아래에서 항목이 있을 경우만 숨김)
        this.emptyText = this.emptyView.findViewById(R.id.txt_empty);
        this.launchButton = this.emptyView.findViewById(R.id.btn_launch);
        this.launchButton.setText(R.string.launch_gomaudio);
        this.launchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VersionUtils.isSupported(PlayerType.GOM_AUDIO)) {
                    runApp();
                }
            }
        });
        this.emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_lyrics_empty, 0, 0);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        this.layoutManager = new LinearLayoutManager(this.getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter outlives the view, so its rows survive view recreation while this fragment
        // instance is kept.
        if ( this.adapter == null ) {
            this.adapter = new LyricsAdapter(getContext());
        }
        // Hides the empty view when the kept adapter already has rows.
        if (this.adapter.getCount() > 0)
            this.emptyView.setVisibility(View.GONE);

        ImageContentState aInfo = (ImageContentState)ConnectionManager.getInstance().getData(PlayerType.GOM_AUDIO);
        // albumart 데이터가 없는 경우에만 요청한다.
        this.bgImage.setImageBitmap(aInfo.thumbnail);
        // Album art is requested only when the player state has no thumbnail yet.
        if (aInfo.thumbnail == null)
            requestAlbumArt();
        else
            albumArtEffect.setVisibility(View.VISIBLE);

        refreshGomAudioState();

        recyclerView.setAdapter(adapter);

        // Registers this fragment to receive events of ConnectionManager
        ConnectionManager.getInstance().addListener(this);

        return view;
    }

    /**
     * The task is cancelled here, and deliverResult also checks isAdded before touching the
     * fragment.
     */
    @Override
    public void onDestroy() {
        if ( bgImage != null )
            bgImage.setImageBitmap(null);

        System.gc();

        super.onDestroy();

        // 로드중일 경우 강제 종료
        if (this.lyricsTask != null) {
            this.lyricsTask.cancel(true);
            this.lyricsTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        if ( bgImage != null )
            bgImage.setImageBitmap(null);

        System.gc();
        super.onDestroyView();

        // Removes this fragment from the listeners of ConnectionManager
        ConnectionManager.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        GRApplication app = GRApplication.getInstance();
        app.getTracker().trackScreen(getActivity(), "LyricsFragment");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // LyricsItem is Parcelable, so the rows can be stored directly and restored in
        // onViewCreated.
        if ( this.adapter != null )
            outState.putParcelableArrayList("lyricsList", this.adapter.getItems());
        outState.putString("currentLyricsUrl", currentUrl);
    }

    /**
     * Runs after onCreateView, so the adapter already exists when the saved rows are added back.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<LyricsItem> plist = savedInstanceState.getParcelableArrayList("lyricsList");
            if (plist != null)
                adapter.addAll(plist);
            if (adapter.getCount() > 0) {
                this.emptyView.setVisibility(View.GONE);
            }

            currentUrl = savedInstanceState.getString("currentLyricsUrl");
        }

        ImageContentState aInfo = (ImageContentState)ConnectionManager.getInstance().getData(PlayerType.GOM_AUDIO);
        // The player state is checked after restoring. It may clear restored lyrics, or reload
        // them when lyricsUrl no longer matches the saved currentUrl.
        if ( aInfo.getLoaded() == false ) {
            this.clearLyrics();
        } else if ( StringUtils.isBlank(aInfo.lyricsUrl) )  {
            // 가사 주소가 없다면 빈 가사를 보이도록 한다.
            adapter.clear();
            adapter.notifyDataSetChanged();
            progressView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            // 가사 정보를 요청한다.
            Command lyricsSync = new Command("lyricsyncupdate", PlayerType.GOM_AUDIO);
            ConnectionManager.getInstance().sendRequest(lyricsSync);
        } else if (aInfo.lyricsUrl.equals(currentUrl) == false ) {
            // Set before loading so that a later showLyricsFor with the same URL is skipped.
            currentUrl = aInfo.lyricsUrl;

            loadLyrics(aInfo.lyricsServerFlag, currentUrl);
        } else if ( adapter.getCount() == 0 ) {
            loadLyrics(aInfo.lyricsServerFlag, currentUrl);
        }
    }

    /**
     * selectedPosition -1 means no row is highlighted until the first scrollToLyric.
     */
    private static class LyricsAdapter extends RecyclerViewAdapter<LyricsItem, LyricHolder> {
        LayoutInflater inflater;
        int selectedPosition = -1;
        int defaultPadding;
        int extraPadding;

        LyricsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.defaultPadding = context.getResources().getDimensionPixelSize(R.dimen.lyrics_item_default_padding);
            this.extraPadding = context.getResources().getDimensionPixelSize(R.dimen.lyrics_item_extra_padding);
        }

        @Override
        public LyricHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return createLyricHolder(parent, viewType);
        }

        @Override
        public void onBindItemViewHolder(LyricHolder holder, int position) {
            bindLyricLine(holder, position);
        }

        /**
         * Joins the texts of the row's units with newlines, so units "A" and "B" show as two lines
         * in one row. The selected row is also marked selected and drawn bold.
         */
        public void bindLyricLine(LyricHolder holder, int position) {
            LyricsItem item = this.getItem(position);
            if ( item.lines != null ) {
                StringBuilder sb = new StringBuilder();
                for(int i=0; i<item.lines.length; i++) {
                    LyricsUnit line = item.lines[i];
                    if( i>0 ) sb.append("\n");
                    sb.append(line.text);
                }
                holder.textView.setText(sb.toString());
            } else {
                // A row with no units still takes space, keeping the time slot in the list.
                holder.textView.setText(""); // 시간 정보만 올 경우 공백을 표시해야 한다.
            }

            holder.textView.setSelected(selectedPosition == position);
            if ( selectedPosition == position )
                holder.textView.setTypeface(null, Typeface.BOLD);
            else
                holder.textView.setTypeface(null, Typeface.NORMAL);


            // 패딩 설정(첫번째, 마지막 항목은 extra padding이 있어야 함)
            if ( position == 0 )
                holder.itemView.setPadding(this.defaultPadding, this.defaultPadding + this.extraPadding, this.defaultPadding, this.defaultPadding);
            else if ( position == (this.getCount()-1) )
                holder.itemView.setPadding(this.defaultPadding, this.defaultPadding, this.defaultPadding, this.defaultPadding + this.extraPadding);
            else
                holder.itemView.setPadding(this.defaultPadding, this.defaultPadding, this.defaultPadding, this.defaultPadding);
        }

        public LyricHolder createLyricHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_lyrics, parent, false);
            LyricHolder holder = new LyricHolder(view);
            return holder;
        }

        /**
         * Notifies only on a real change, so repeated updates with the same index cost nothing.
         * The whole list is refreshed because both the old and the new row must be rebound.
         */
        public void setSelectedPosition(int pos) {
            if ( this.selectedPosition != pos ) {
                this.selectedPosition = pos;
                this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds the fragment weakly so that a pending fetch does not keep a destroyed fragment alive.
     */
    private static class LyricsTask extends AsyncTask<String, Void, LyricsData> {
        private WeakReference<LyricsFragment> fragment;
        private String source;
        private String url;

        LyricsTask(LyricsFragment fragment, String source, String url) {
            this.fragment = new WeakReference(fragment);
            this.source = source;
            this.url = url;
        }

        /**
         * The source flag "new" selects UTF-8; any other value decodes as EUC-KR. Any exception or
         * non-200 response returns null, which showLyrics shows as empty.
         */
        protected LyricsData fetchLyrics(String... params) {
            LyricsParser parser = null;
            LyricsData map = null;

            String charset = "utf-8";
            if ( source.equals("new") == false )
                charset = "euc-kr";

            HttpURLConnection uc = null;
            try {
                // Cuts the alias parameter up to the next ampersand, so "a=1&alias=x&b=2" becomes
                // "a=1&b=2". When alias is the last parameter, end is -1 and the URL is sent
                // unchanged.
                int start = url.indexOf("&alias=");
                if ( start >= 0 ) {
                    // alias 파라미터를 삭제 후 보냅니다.
                    int end = url.indexOf("&", start + 7);
                    if ( end > start )
                        url = url.replace(url.substring(start, end), "");
                }
                Logger.log("LyricsFragment", "requestLyrics : (" + source + ") " + url);
                URL u = new URL(url);
                uc = (HttpURLConnection) u.openConnection();
                // Connecting and each read have a 5-second limit, so a stalled server cannot block
                // the serial executor.
                uc.setConnectTimeout(5000);
                uc.setReadTimeout(5000);
                uc.setRequestMethod("GET");
                uc.setDoInput(true);
                uc.connect();

                if (uc.getResponseCode() == 200) {
                    InputStream is = uc.getInputStream();
                    parser = new LyricsParser();
                    map = parser.parse(is, charset);
                    is.close();
                }
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                // The connection is released whether the request succeeded or threw.
                if (uc != null) uc.disconnect();
            }

            return map;
        }

        /**
         * Runs on the main thread via onPostExecute, and does nothing once the fragment is
         * collected or detached.
         */
        protected void deliverResult(LyricsData result) {
            LyricsFragment frg = (LyricsFragment)this.fragment.get();
            if (frg != null && frg.isAdded())
                frg.showLyrics(result);
        }

        @Override
        protected LyricsData doInBackground(String... args) {
            return fetchLyrics(args);
        }

        @Override
        protected void onPostExecute(LyricsData string) {
            deliverResult(string);
        }
    }

    static class LyricHolder extends RecyclerViewHolder {
        TextView textView;

        LyricHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.txt_lyrics);
        }
    }

    /**
     * The lines that start at one time (ms).
     */
    static class LyricsItem implements android.os.Parcelable {
        int time;
        LyricsUnit[] lines;

        LyricsItem(int time, LyricsUnit[] lines) {
            this.time = time;
            this.lines = lines;
        }

        LyricsItem(android.os.Parcel in) {
            this.time = in.readInt();
            this.lines = in.createTypedArray(LyricsUnit.CREATOR);
        }

        @Override
        public int describeContents() {
            // The object holds no file descriptors, so there are no special contents to report.
            return 0;
        }

        @Override
        public void writeToParcel(android.os.Parcel dest, int flags) {
            dest.writeInt(this.time);
            dest.writeTypedArray(this.lines, flags);
        }

        public static final Creator<LyricsItem> CREATOR = new Creator<LyricsItem>() {
            @Override
            public LyricsItem createFromParcel(android.os.Parcel source) {
                return new LyricsItem(source);
            }

            @Override
            public LyricsItem[] newArray(int size) {
                return new LyricsItem[size];
            }
        };
    }
}
