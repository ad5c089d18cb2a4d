/*
 * Shows the subtitle settings dialog and keeps it in step with the PC player through the shared
 * RemoteSession. createContentView fills the rows from the VideoInfo cached in the session, or
 * from built-in ranges when nothing is cached yet. It then disables the controls and asks the PC
 * for "settinginfo" and "captioninfo". onReceive writes each reply into that same VideoInfo, then
 * enables and redraws the rows. Clicks either send a command directly or open child dialogs for
 * size, sync, language and file choice, and restoreDialogs re-attaches this fragment's listeners
 * to those child dialogs after they are recreated. Messages arrive only between onCreate and
 * onDestroy, where the fragment registers with the session and later unregisters.
 */
package com.fenmevik.remote.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.common.util.VersionUtils;
import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.data.LocaleInfo;
import com.fenmevik.remote.data.PCItem;
import com.fenmevik.remote.data.SliderRange;
import com.fenmevik.remote.data.VideoInfo;
import com.fenmevik.remote.net.Connection;
import com.fenmevik.remote.net.RemoteSession;
import com.fenmevik.remote.net.command.Command;
import com.fenmevik.remote.net.command.CommandMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubtitleSettingsFragment extends BaseAlertDialogFragment implements View.OnClickListener, Connection.ConnectionListener<CommandMessage> {
    /**
     * Size type last used for the size row title. It stays null until updateSize first runs, so
     * the first call always reaches the title check.
     */
    private String sizeType;
    
    
    private View selectButton;
    private CheckBox subtitleToggle;
    private View sizeButton;
    private TextView sizeTitle;
    private TextView sizeValue;
    private View syncButton;
    private TextView syncValue;
    private View langButton;
    private TextView langValue;
    
    
    
    public SubtitleSettingsFragment() {
    }
    
    private void setCaptionChecked(boolean checked) {
        subtitleToggle.setChecked(checked);
    }
    
    public static SubtitleSettingsFragment newInstance() {
        SubtitleSettingsFragment f = new SubtitleSettingsFragment();
        return f;
    }
    
    /**
     * The title changes only when the type differs from the one last seen. A type other than
     * "char" or "font" is still recorded but leaves the title as it was. The current value is
     * always shown cut to an int, so 20.7 shows as "20".
     */
    private void updateSize(SliderRange size) {
        if (sizeType == null || !sizeType.equals(size.type)) {
            sizeType = size.type;
            
            if ("char".equals(sizeType)) {
                sizeTitle.setText(R.string.subtitle_size_char);
                
            } else if ("font".equals(sizeType)) {
                sizeTitle.setText(R.string.subtitle_size_font);
            }
        }
        sizeValue.setText(String.valueOf((int)size.current));
        
    }
    
    /**
     * A language with lcid 0 is shown with the subtitle_lang_all string instead of its own name. A
     * null selection clears the text.
     */
    private void updateLang(LocaleInfo selectedLang) {
        if (selectedLang != null) {
            if (selectedLang.lcid == 0) {
                langValue.setText(R.string.subtitle_lang_all);
            } else {
                langValue.setText(selectedLang.name);
            }
        } else {
            langValue.setText("");
        }
    }
    
    /**
     * Locale.ENGLISH keeps the decimal separator a dot whatever the device locale, and one decimal
     * place is shown, so a sync of 2 shows as "2.0".
     */
    private void updateSync(SliderRange sync) {
        syncValue.setText(String.format(Locale.ENGLISH, "%.1f", sync.current));
    }
    
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_subtitle_settings, container, false);
        
        subtitleToggle = (CheckBox) view.findViewById(R.id.toggle_subtitle);
        subtitleToggle.setOnClickListener(this);
        
        sizeButton = view.findViewById(R.id.btn_subtitle_size);
        sizeButton.setOnClickListener(this);
        
        sizeTitle = (TextView) view.findViewById(R.id.txt_subtitle_size_title);
        sizeValue = (TextView) view.findViewById(R.id.txt_subtitle_size_value);
        
        syncButton = view.findViewById(R.id.btn_subtitle_sync);
        syncButton.setOnClickListener(this);
        syncValue = (TextView) view.findViewById(R.id.txt_subtitle_sync_value);
        
        langButton = view.findViewById(R.id.btn_subtitle_lang);
        langValue = (TextView) view.findViewById(R.id.txt_subtitle_lang_value);
        
        selectButton = view.findViewById(R.id.btn_select_subtitle);
        
        PCItem pcItem = RemoteSession.getInstance().getPcItem();
        // Language choice and subtitle file selection are offered only when VersionUtils reports
        // the PC's protocol version as at least "1.6". Otherwise both rows are removed from the
        // layout.
        if (pcItem != null && VersionUtils.isVersionAtLeast(pcItem.protocolVersion, "1.6")) {
            langButton.setOnClickListener(this);
            selectButton.setOnClickListener(this);
            
            
        } else {
            langButton.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
            
        }
        
        
        // The session's VideoInfo is shared with SubtitleValueFragment. In this code its
        // brightness field carries the caption size range and contrast carries the sync range,
        // both filled by "captioninfo" replies.
        VideoInfo videoInfo = (VideoInfo) RemoteSession.getInstance().selectState(GomApp.GOM_PLAYER);
        SliderRange size = videoInfo.brightness;
        // Before any reply the size row uses a local range of 5 to 50, step 1, default 20 and type
        // "char". This fallback is not stored back into videoInfo.
        if (size == null) {
            size = new SliderRange();
            size.max = 50;
            size.min = 5;
            size.interval = 1;
            size.defaultValue = 20;
            size.type = "char";
        }
        
        SliderRange sync = videoInfo.contrast;
        // The sync fallback sets only interval 1 and default 0; its other fields keep whatever
        // SliderRange gives them.
        if (sync == null) {
            sync = new SliderRange();
            sync.interval = 1;
            sync.defaultValue = 0;
        }
        
        updateSize(size);
        updateSync(sync);
        
        // Controls stay disabled until the PC answers. A "settinginfo" reply enables all of them
        // except the language row, which only a "captioninfo" reply enables, and only when the PC
        // allows a language change.
        subtitleToggle.setEnabled(false);
        sizeButton.setEnabled(false);
        syncButton.setEnabled(false);
        langButton.setEnabled(false);
        selectButton.setEnabled(false);
        
        Command cmd = new Command("settinginfo", GomApp.GOM_PLAYER);
        RemoteSession.getInstance().sendCommand(cmd);
        
        // Clearing the language flag and selection first keeps the language row disabled and empty
        // if the "captioninfo" reply leaves out those fields.
        videoInfo.shuffle = false;
        videoInfo.selected = null;
        cmd = new Command("captioninfo", GomApp.GOM_PLAYER);
        RemoteSession.getInstance().sendCommand(cmd);
        return view;
    }
    
    @Override
    public void onReceive(CommandMessage message) {
        // Every session message comes through here, and messages without a command name are
        // dropped. Each branch writes into the shared VideoInfo before redrawing, so the value
        // dialog reading the same object sees the new values.
        String sig = message.getCommand();
        if (StringUtils.isBlank(sig)) {
            return;
        }
        VideoInfo videoInfo = (VideoInfo) RemoteSession.getInstance().selectState(GomApp.GOM_PLAYER);
        if ("captionsize".equals(sig)) {
            // A size update changes only the type and current value of a range that is already
            // stored. With no stored range it is ignored. The size arrives as a string and is
            // parsed with 0 passed to StringUtils.toFloat as the fallback.
            Object objValue = message.getParam("size");
            if (objValue != null) {
                String type = (String) message.getParam("type");
                
                if (videoInfo.brightness != null) {
                    String value = (String) objValue;
                    videoInfo.brightness.type = type;
                    videoInfo.brightness.current = StringUtils.toFloat(value, 0);
                    updateSize(videoInfo.brightness);
                }
            }
            
        } else if ("captionsync".equals(sig)) {
            // Like size, a sync update only changes the current value of an already stored range.
            Object objValue = message.getParam("sync");
            if (objValue != null) {
                String value = (String) objValue;
                float v = StringUtils.toFloat(value, 0);
                if (videoInfo.contrast != null) {
                    videoInfo.contrast.current = v;
                    updateSync(videoInfo.contrast);
                }
            }
        } else if ("settinginfo".equals(sig)) {
            
            // No parameters are read from this reply. It only enables controls and redraws from
            // values already held in videoInfo.
            subtitleToggle.setEnabled(true);
            sizeButton.setEnabled(true);
            syncButton.setEnabled(true);
            selectButton.setEnabled(true);
            
            // autoPlay holds the caption shown state here. It is set from "captioninfo" replies
            // and from the toggle click.
            setCaptionChecked(videoInfo.autoPlay);
            
            if (videoInfo.brightness != null) {
                updateSize(videoInfo.brightness);
            }
            if (videoInfo.contrast != null) {
                updateSync(videoInfo.contrast);
            }
        } else if ("captioninfo".equals(sig)) {
            // Only the exact value "show" checks the toggle; any other present value unchecks it.
            Object objValue = message.getParam("caption");
            if (objValue != null) {
                String show = (String) objValue;
                videoInfo.autoPlay = "show".equals(show);
            }
            
            // Size and sync ranges are replaced whole when they arrive as JSON objects. Any other
            // type leaves the stored range untouched.
            objValue = message.getParam("captionsize");
            if (objValue != null && objValue instanceof JSONObject) {
                videoInfo.brightness = SliderRange.fromJson((JSONObject)objValue);
            }
            
            objValue = message.getParam("captionsync");
            if (objValue != null && objValue instanceof JSONObject) {
                videoInfo.contrast = SliderRange.fromJson((JSONObject)objValue);
            }
            
            // "y" allows a language change and any other present value forbids it. If the
            // parameter is absent, the false set when the view was built stays.
            objValue = message.getParam("changeablelang");
            if (objValue != null) {
                videoInfo.shuffle = "y".equals((String)objValue);
            }
            
            objValue = message.getParam("langlist");
            if (objValue != null && objValue instanceof JSONArray) {
                // The list is rebuilt on each reply. Non-object items reach fromJson as null
                // through optJSONObject, and items for which fromJson returns null are skipped.
                videoInfo.entries = new ArrayList<LocaleInfo>();
                JSONArray entries = (JSONArray) objValue;
                for (int i = 0; i < entries.length(); ++i) {
                    LocaleInfo lcid = LocaleInfo.fromJson(entries.optJSONObject(i));
                    if (lcid != null) {
                        videoInfo.entries.add(lcid);
                    }
                }
            }
            
            objValue = message.getParam("selectedlang");
            if (objValue != null && objValue instanceof JSONObject) {
                videoInfo.selected = LocaleInfo.fromJson((JSONObject)objValue);
            }
            
            setCaptionChecked(videoInfo.autoPlay);
            
            if (videoInfo.brightness != null) {
                updateSize(videoInfo.brightness);
            }
            if (videoInfo.contrast != null) {
                updateSync(videoInfo.contrast);
            }
            
            // This is the only place that enables the language row.
            langButton.setEnabled(videoInfo.shuffle);
            updateLang(videoInfo.selected);
        }
    }

    @Override
    public void onReset() {
    }
    
    @Override
    public void onConnectionChanged(boolean disconnected) {
    }

    @Override
    public void onError(Connection.ConnectError error) {
    }

    @Override
    public void onClick(View view) {
        // The checkbox has already flipped when the click arrives, so isChecked is the new state.
        // The cached flag is updated right away without waiting for a reply.
        if (view == subtitleToggle) {
            VideoInfo videoInfo = (VideoInfo) RemoteSession.getInstance().selectState(GomApp.GOM_PLAYER);
            if (subtitleToggle.isChecked()) {
                Command cmd = new Command("caption", GomApp.GOM_PLAYER);
                cmd.setExtra("action", "show");
                RemoteSession.getInstance().sendCommand(cmd);
                videoInfo.autoPlay = true;
                
            } else {
                Command cmd = new Command("caption", GomApp.GOM_PLAYER);
                cmd.setExtra("action", "hide");
                RemoteSession.getInstance().sendCommand(cmd);
                videoInfo.autoPlay = false;
            }
        
        } else if (view == sizeButton) {
            
            // Mode 1 selects size and mode 2 selects sync in SubtitleValueFragment. That dialog
            // listens to the session itself, so no listener is attached here.
            SubtitleValueFragment f = SubtitleValueFragment.newInstance(1);
            f.show(getFragmentManager(), "SubtitleOptionsDialogFragment.SubtitleSIze");
            
        } else if (view == syncButton) {
            SubtitleValueFragment f = SubtitleValueFragment.newInstance(2);
            f.show(getFragmentManager(), "SubtitleOptionsDialogFragment.SubtitleSync");
            
            
        } else if (view == langButton) {
            
            VideoInfo videoInfo = (VideoInfo) RemoteSession.getInstance().selectState(GomApp.GOM_PLAYER);
            // Nothing opens until a "captioninfo" reply has supplied a language list. Labels
            // follow list order, so the chosen index maps straight back into videoInfo.entries.
            // The preselected row is the last entry whose lcid matches the current selection, or
            // row 0 if none matches.
            if (videoInfo.entries != null) {
                LocaleInfo selected = videoInfo.selected;
                
                String[] name = new String[videoInfo.entries.size()];
                int defaultItem = 0;
                
                for (int i = 0; i < videoInfo.entries.size(); ++ i) {
                    if (videoInfo.entries.get(i).lcid == 0) {
                        name[i] = getString(R.string.subtitle_lang_all);
                    } else {
                        name[i] = videoInfo.entries.get(i).name;
                    }
                    
                    if (selected != null && videoInfo.entries.get(i).lcid == selected.lcid) {
                        defaultItem = i;
                    }
                }
                // This tag must match the one restoreDialogs looks up, or a recreated language
                // dialog loses its listener.
                ListDialogFragment f = ListDialogFragment.newSingleChoiceInstance(R.string.subtitle_lang, name, defaultItem, R.string.cancel);
                f.setListener(langListener);
                f.show(getFragmentManager(), "SubtitleOptionsDialogFragment.SubtitleLang");
            }
            
            
        } else if (view == selectButton) {
            SubtitleOpenDialogFragment f = SubtitleOpenDialogFragment.newInstance();
            // Closing the file dialog in any way asks for a fresh "captioninfo", so the rows are
            // read again from the PC.
            f.setOnDismissListener(openDismissListener);
            f.show(getFragmentManager(), "SubtitleOptionsDialogFragment.SubtitleOpen");
        }
    }
    
    /**
     * Chooses a language and applies it to the cache and the row at once, then sends its lcid to
     * the PC. The isAdded check stops work once this fragment is no longer attached. The size
     * check guards against an index past the end of a list replaced by a later reply.
     */
    private DialogInterface.OnClickListener langListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (!isAdded()) {
                return;
            }
            
            VideoInfo videoInfo = (VideoInfo) RemoteSession.getInstance().selectState(GomApp.GOM_PLAYER);
            
            final List<LocaleInfo> langs = videoInfo.entries;
            if (langs != null && langs.size() > which) {
                LocaleInfo selectedLang = langs.get(which);
                videoInfo.selected = selectedLang;
                
                updateLang(selectedLang);
                
                Command cmd = new Command("setcaptionlang", GomApp.GOM_PLAYER);
                cmd.setExtra("lcid", String.valueOf(selectedLang.lcid));
                RemoteSession.getInstance().sendCommand(cmd);
            }
        }
    };
    
    private DialogInterface.OnDismissListener openDismissListener = new DialogInterface.OnDismissListener() {
        
        @Override
        public void onDismiss(DialogInterface dialog) {
            // A dismissal after this fragment is no longer attached sends nothing.
            if (!isAdded()) {
                return;
            }
            
            Command cmd = new Command("captioninfo", GomApp.GOM_PLAYER);
            RemoteSession.getInstance().sendCommand(cmd);
        }
    };
    
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // This pairs with removeListener in onDestroy, so replies to the requests sent from
        // createContentView reach this fragment.
        RemoteSession.getInstance().addListener(this);
    }
     
    @Override
    public void onDestroy() {
        super.onDestroy();
        RemoteSession.getInstance().removeListener(this);
    }
     
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.settings_subtitle);
        setNegativeButton(R.string.cancel, null);
        
        // This must run after the child dialogs have been restored. Their listeners are fields of
        // this instance, so a recreated dialog has none until they are set again.
        restoreDialogs();
    }
    
    // Re-attaches listeners to child dialogs restored by the fragment manager.
    private void restoreDialogs() {
        // This is the same manager the child dialogs are shown with in onClick, so the same tags
        // find them.
        FragmentManager manager = getFragmentManager();
        
        ListDialogFragment f;
        f = (ListDialogFragment) manager.findFragmentByTag("SubtitleOptionsDialogFragment.SubtitleLang");
        // Only the language and file dialogs need a listener set from here; the value dialogs talk
        // to the session themselves.
        if (f != null && f.isAdded()) {
            f.setListener(langListener);
        }
        
        SubtitleOpenDialogFragment openDialog =  (SubtitleOpenDialogFragment) manager.findFragmentByTag("SubtitleOptionsDialogFragment.SubtitleOpen");
        if (openDialog != null && openDialog.isAdded()) {
            openDialog.setOnDismissListener(openDismissListener);
        }
    }

    
}
