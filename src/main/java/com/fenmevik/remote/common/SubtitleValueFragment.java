/*
 * Shows one subtitle setting, size or sync, on a minus/plus stepper and sends each step to the PC
 * player as a command. The mode comes from the "type" argument read in onCreate. onViewCreated
 * draws the stepper from the session's shared VideoInfo or from fallback ranges, then requests
 * "settinginfo". The buttons stay disabled from createContentView until onReceive handles a reply.
 * onReceive stores replies in that VideoInfo and redraws the stepper, so the shown text follows
 * the PC's answer, not the stepper's own local value.
 */
package com.fenmevik.remote.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmevik.remote.R;
import com.fenmevik.remote.common.util.StringUtils;
import com.fenmevik.remote.data.GomApp;
import com.fenmevik.remote.data.LocaleInfo;
import com.fenmevik.remote.data.SliderRange;
import com.fenmevik.remote.data.VideoInfo;
import com.fenmevik.remote.net.Connection;
import com.fenmevik.remote.net.RemoteSession;
import com.fenmevik.remote.net.command.Command;
import com.fenmevik.remote.net.command.CommandMessage;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubtitleValueFragment extends BaseAlertDialogFragment
        implements ValueStepper.StepListener, Connection.ConnectionListener<CommandMessage> {
    
    // 1 = subtitle size, 2 = subtitle sync
    private int mode = 1;
    
    /**
     * Built over the pnl_value panel in createContentView; onPlus and onMinus are its callbacks.
     */
    private ValueStepper stepper;
    
    private TextView title;
    
    /**
     * Size type last seen. It sets the title and also decides which action plus and minus send in
     * size mode.
     */
    private String sizeType;
    
    
    /**
     * Returns early in sync mode so a size message cannot overwrite the sync stepper. Copies the
     * range's bounds and step into the stepper and shows the current size cut to an int, so 12.0
     * shows as "12".
     */
    private void updateSize(SliderRange size) {
        if (mode == 2) return;
        
        if (sizeType == null || !sizeType.equals(size.type)) {
            sizeType = size.type;
            
            if ("char".equals(sizeType)) {
                title.setText(R.string.subtitle_size_char);
                
            } else if ("font".equals(sizeType)) {
                title.setText(R.string.subtitle_size_font);
            }
        }
        
        
        stepper.setMaxValue(size.max);
        stepper.setMinValue(size.min);
        stepper.setStepSize(size.interval);
        stepper.setValue(size.current);
        stepper.setText(String.valueOf((int)size.current));
    }
    
    /**
     * Only the step is copied, not the bounds, so in sync mode the stepper keeps its infinite min
     * and max and never clamps.
     */
    private void updateSync(SliderRange sync) {
        if (mode == 1) return;
        
        stepper.setStepSize(sync.interval);
        stepper.setValue(sync.current);
        stepper.setText(String.format(Locale.ENGLISH, "%.1f", sync.current));
    }
    
    public SubtitleValueFragment() {
    }
    
    /**
     * Type 1 gives size mode and type 2 gives sync mode; onCreate reads it back into mode.
     */
    public static SubtitleValueFragment newInstance(int type) {
        SubtitleValueFragment f = new SubtitleValueFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        f.setArguments(args);
        return f;
    }
    
    private void setStepperEnabled(boolean enabled) {
        stepper.setButtonsEnabled(enabled);
    }
    
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_subtitle_value, container, false);
        
        title = (TextView) view.findViewById(R.id.txt_title);
         
        View panel = view.findViewById(R.id.pnl_value);
        stepper = new ValueStepper(panel);
        stepper.setLongPressEnabled(true);
        stepper.setStepListener(this);
        
        // The buttons start disabled, and any reply that onReceive handles enables them.
        setStepperEnabled(false);
        return view;
    }

    
    /**
     * Called after the stepper has already moved its own value. In size mode, plus sends "down"
     * when the type is "char" and "up" when it is "font". With any other type the command goes out
     * with no action. In sync mode, plus sends "ff".
     */
    @Override
    public void onPlus(ValueStepper s) {
        if (mode == 1) {
            Command cmd = new Command("captionsize", GomApp.GOM_PLAYER);
            
            if ("char".equals(sizeType)) {
                cmd.setExtra("action", "down");
                
            } else if ("font".equals(sizeType)) {
                cmd.setExtra("action", "up");
            }
            
            RemoteSession.getInstance().sendCommand(cmd);
            
        } else if (mode == 2) {
            Command cmd = new Command("captionsync", GomApp.GOM_PLAYER);
            cmd.setExtra("action", "ff");
            RemoteSession.getInstance().sendCommand(cmd);
            
        }
        
    }

    /**
     * Size and sync updates are handled only in their matching mode, and other messages are
     * ignored. Every handled branch enables the buttons.
     */
    @Override
    public void onReceive(CommandMessage message) {
        String sig = message.getCommand();
        if (StringUtils.isBlank(sig)) {
            return;
        }
        
        VideoInfo videoInfo = (VideoInfo) RemoteSession.getInstance().selectState(GomApp.GOM_PLAYER);
        if (sig.equals("captionsize") && mode == 1) {
            setStepperEnabled(true);
            
            // As in the settings dialog, a size update changes only a range that is already
            // stored, with the value parsed using 0 passed as the fallback.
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
            
        } else if (sig.equals("captionsync") && mode == 2) {
            setStepperEnabled(true);
            
            Object objValue = message.getParam("sync");
            if (objValue != null) {
                String value = (String) objValue;
                float v = StringUtils.toFloat(value, 0);
                if (videoInfo.contrast != null) {
                    videoInfo.contrast.current = v;
                    updateSync(videoInfo.contrast);
                }
            }
            
        } else if (sig.equals("captioninfo")) {
            // This branch only stores the reply in the shared VideoInfo and does not redraw the
            // stepper. Redrawing happens on size, sync or "settinginfo" messages.
            setStepperEnabled(true);
            
            Object objValue = message.getParam("caption");
            if (objValue != null) {
                String show = (String) objValue;
                videoInfo.autoPlay = "show".equals(show);
            }
            
            objValue = message.getParam("captionsize");
            if (objValue != null && objValue instanceof JSONObject) {
                videoInfo.brightness = SliderRange.fromJson((JSONObject)objValue);
            }
            
            objValue = message.getParam("captionsync");
            if (objValue != null && objValue instanceof JSONObject) {
                videoInfo.contrast = SliderRange.fromJson((JSONObject)objValue);
            }
            
            objValue = message.getParam("changeablelang");
            if (objValue != null) {
                videoInfo.shuffle = "y".equals((String)objValue);
            }
            
            objValue = message.getParam("langlist");
            if (objValue != null && objValue instanceof JSONArray) {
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
            
            
        } else if (sig.equals("settinginfo")) {
            // Redraws from whatever ranges are already stored. updateSize and updateSync each skip
            // the mode they do not belong to.
            setStepperEnabled(true);
            if (videoInfo.brightness != null) {
                updateSize(videoInfo.brightness);
            }
            if (videoInfo.contrast != null) {
                updateSync(videoInfo.contrast);
            }
        }
        
        
    }

    @Override
    public void onConnectionChanged(boolean disconnected) {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onError(Connection.ConnectError error) {
    }
    
    /**
     * Mirrors onPlus. In size mode, minus sends "up" for "char" and "down" for "font"; in sync
     * mode it sends "rew".
     */
    @Override
    public void onMinus(ValueStepper s) {
        if (mode == 1) {
            Command cmd = new Command("captionsize", GomApp.GOM_PLAYER);
            
            if ("char".equals(sizeType)) {
                cmd.setExtra("action", "up");
                
            } else if ("font".equals(sizeType)) {
                cmd.setExtra("action", "down");
            }
            
            RemoteSession.getInstance().sendCommand(cmd);
            
        } else if (mode == 2) {
            Command cmd = new Command("captionsync", GomApp.GOM_PLAYER);
            cmd.setExtra("action", "rew");
            RemoteSession.getInstance().sendCommand(cmd);
            
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the field default of 1, size mode, stays. A Bundle lacking "type"
        // yields 0 from getInt, which none of the mode branches in onPlus, onMinus or
        // onViewCreated match.
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getInt("type");
        }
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
        VideoInfo videoInfo = (VideoInfo) RemoteSession.getInstance().selectState(GomApp.GOM_PLAYER);
        
        // These are the same fallback ranges the settings dialog uses when no "captioninfo" reply
        // has been stored yet.
        SliderRange size = videoInfo.brightness;
        if (size == null) {
            size = new SliderRange();
            size.max = 50;
            size.min = 5;
            size.interval = 1;
            size.defaultValue = 20;
            size.type = "char";
        }
        
        SliderRange sync = videoInfo.contrast;
        if (sync == null) {
            sync = new SliderRange();
            sync.interval = 1;
            sync.defaultValue = 0;
        }
        
        // The label is set on both the dialog title and the txt_title view. The updateSize call
        // then records sizeType, so plus and minus send the right action before any reply.
        if (mode == 1) {
            if ("char".equals(size.type)) {
                setTitle(R.string.subtitle_size_char);
                title.setText(R.string.subtitle_size_char);
                
            } else if ("font".equals(size.type)) {
                setTitle(R.string.subtitle_size_font);
                title.setText(R.string.subtitle_size_font);
            }
            updateSize(size);
            
        } else if (mode == 2) {
            setTitle(R.string.subtitle_sync);
            title.setText(R.string.subtitle_sync);
            updateSync(sync);
        }
        
        // OK has no listener of its own, because each step has already been sent.
        setPositiveButton(R.string.ok, null);
        // Initialize asks the PC to reset the current mode's value with the "default" action. It
        // does nothing once the fragment is detached or has no stepper.
        setNegativeButton(R.string.initialize, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isAdded() || stepper == null) {
                    return;
                }
                if (mode == 1) {
                    Command cmd = new Command("captionsize", GomApp.GOM_PLAYER);
                    cmd.setExtra("action", "default");
                    RemoteSession.getInstance().sendCommand(cmd);
                    
                } else if (mode == 2) {
                    Command cmd = new Command("captionsync", GomApp.GOM_PLAYER);
                    cmd.setExtra("action", "default");
                    RemoteSession.getInstance().sendCommand(cmd);
                    
                }
            }
        });
        
        // In either mode, the reply to this request is what first enables the buttons.
        Command cmd = new Command("settinginfo", GomApp.GOM_PLAYER);
        RemoteSession.getInstance().sendCommand(cmd);
        
    }
    
    
  
    
}
