/*
 * Turns the touch pad and buttons into mouse commands, and a text box into keyboard paste
 * commands, each sent to the GOM_REMOTE target through ConnectionManager. onTouch feeds every
 * event to a gesture detector, whose callbacks send clicks, moves and wheel steps, while onTouch
 * itself times two-finger taps for right clicks. A shared scrolled flag keeps a drag from also
 * counting as a tap. The mouse and keyboard panels swap in place. The visible panel and the typed
 * text are kept in ConnectionManager while connected and in the saved state, and onCreateView
 * reads them back to pick the panel.
 */
package com.fenmevik.remote.control;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenmevik.remote.R;
import com.fenmevik.remote.app.GRApplication;
import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.connection.socket.Command;
import com.fenmevik.remote.data.PlayerType;

public class MouseControlFragment extends Fragment implements View.OnClickListener, GestureDetector.OnGestureListener, View.OnTouchListener {

    public static final String TAG = "MouseControlFragment";

    private View pnlMouse;
    private View pnlKeyboard;
    private View btnToggleScroll;
    private View btnSend;
    private EditText editText;

    /**
     * True while the mouse panel is the one to show. It is set in onCreateView and onDestroyView
     * from saved state, ConnectionManager or panel visibility.
     */
    private boolean isMouseMode = true;

    /**
     * Set by any scroll callback and cleared when a finger lifts or the gesture is cancelled, so a
     * two-finger drag is not sent as a right click.
     */
    private boolean scrolled;

    private GestureDetectorCompat gestureDetector;

    public static MouseControlFragment create() {
        return new MouseControlFragment();
    }

    /**
     * Does nothing once detached or when the host is not a ControlActivity; the two handle helpers
     * follow the same rule.
     */
    private void hideOverlayControl() {
        if (!isAdded()) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null && activity instanceof ControlActivity) {
            final ControlActivity controlActivity = (ControlActivity) activity;
            controlActivity.hideOverlayControl();
        }
    }

    private void hideOverlayControlHandle() {
        if (!isAdded()) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null && activity instanceof ControlActivity) {
            final ControlActivity controlActivity = (ControlActivity) activity;
            controlActivity.hideOverlayControlHandle();
        }
    }

    private void hideSoftKeyboard() {
        // Needs the fragment attached, since getContext is used, and editText already inflated.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void sendLeftClick() {
        Logger.log(TAG, "sendLeftClick");
        // Each button command carries an action (click, down or up) and y/n flags for the left and
        // right buttons; the button helpers below differ only in these values.
        Command command = new Command("mouse", PlayerType.GOM_REMOTE);
        command.putParam("action", "click");
        command.putParam("lclick", "y");
        command.putParam("rclick", "n");
        ConnectionManager.getInstance().sendRequest(command);
    }

    private void sendLeftDown() {
        Logger.log(TAG, "sendLeftDown");
        Command command = new Command("mouse", PlayerType.GOM_REMOTE);
        command.putParam("action", "down");
        command.putParam("lclick", "y");
        command.putParam("rclick", "n");
        ConnectionManager.getInstance().sendRequest(command);
    }

    private void sendLeftUp() {
        Logger.log(TAG, "sendLeftUp");
        Command command = new Command("mouse", PlayerType.GOM_REMOTE);
        command.putParam("action", "up");
        command.putParam("lclick", "y");
        command.putParam("rclick", "n");
        ConnectionManager.getInstance().sendRequest(command);
    }

    private void sendMove(float dx, float dy) {
        Logger.log(TAG, "sendMove : " + dx + " , " + dy);
        Command command = new Command("mouse", PlayerType.GOM_REMOTE);
        command.putParam("action", "move");

        // The detector reports distance as previous minus current position, so negating gives the
        // finger's own motion. Math.ceil rounds up: a distanceX of 3.4 (finger moved left) becomes
        // -3.4, then -3.0, sent as the string "-3.0", while a distanceX of -3.4 becomes 4.0.
        double ceilX = Math.ceil(-dx);
        double ceilY = Math.ceil(-dy);

        command.putParam("dx", String.valueOf(ceilX));
        command.putParam("dy", String.valueOf(ceilY));
        ConnectionManager.getInstance().sendRequest(command);
    }

    private void sendRightClick() {
        Logger.log(TAG, "sendRightClick");
        Command command = new Command("mouse", PlayerType.GOM_REMOTE);
        command.putParam("action", "click");
        command.putParam("lclick", "n");
        command.putParam("rclick", "y");
        ConnectionManager.getInstance().sendRequest(command);
    }

    private void sendRightDown() {
        Logger.log(TAG, "sendRightDown");
        Command command = new Command("mouse", PlayerType.GOM_REMOTE);
        command.putParam("action", "down");
        command.putParam("lclick", "n");
        command.putParam("rclick", "y");
        ConnectionManager.getInstance().sendRequest(command);
    }

    private void sendRightUp() {
        Logger.log(TAG, "sendRightUp");
        Command command = new Command("mouse", PlayerType.GOM_REMOTE);
        command.putParam("action", "up");
        command.putParam("lclick", "n");
        command.putParam("rclick", "y");
        ConnectionManager.getInstance().sendRequest(command);
    }

    private void sendWheel(float wheelValue) {
        Logger.log(TAG, "sendWheel : " + wheelValue);
        Command command = new Command("mouse", PlayerType.GOM_REMOTE);
        command.putParam("action", "move");

        // Uses the move action with only dz. onScroll passes -distanceY, so a finger moving down
        // by 2.5 gives 2.5, which is rounded up to 3.0 and sent as "3.0".
        double ceilZ = Math.ceil(wheelValue);
        command.putParam("dz", String.valueOf(ceilZ));
        ConnectionManager.getInstance().sendRequest(command);
    }

    private void showGuide() {
        final View view = getView();
        final FragmentActivity activity = getActivity();
        if (view == null || activity == null || !isAdded()) {
            return;
        }

        // top stays 0 when the host is not a ControlActivity. Otherwise the menu is shown first
        // and its height is added to the action bar height.
        int top = 0;
        if (activity instanceof ControlActivity) {
            ControlActivity controlActivity = (ControlActivity) activity;
            controlActivity.showMenu();
            top = controlActivity.getActionBarHeight() + controlActivity.getMenuHeight();
        }
        // 마우스 영역의 padding을 포함한 패널의 상단 높이
        final int keyboardIconMarginTop = top + (pnlMouse.getPaddingTop());
        // For example, an action bar of 56, a menu of 48 and a padding of 16 give 120, which is
        // passed to the guide screen as its icon offset.
        startActivity(MouseGuideActivity.create(getContext(), keyboardIconMarginTop));
    }

    private void showKeyboardPanel() {
        // The keyboard panel hides the overlay control handle, and the mouse panel shows it again.
        hideOverlayControlHandle();
        pnlMouse.setVisibility(View.GONE);
        pnlKeyboard.setVisibility(View.VISIBLE);
        // The watcher is attached only while this panel is shown, so text typed here reaches
        // keyboardText and the send button.
        editText.addTextChangedListener(textWatcher);
        editText.requestFocus();
        showSoftKeyboard();

        if (ConnectionManager.getInstance().isConnected()) {
            // While connected, isMouseMode records the mode. A new view with no saved state opens
            // in keyboard mode when isMouseMode is false.
            ConnectionManager.getInstance().isMouseMode = false;
        }
    }

    private void showMousePanel() {
        showOverlayControlHandle();
        // The listener is removed before the text is cleared, so clearing does not overwrite
        // keyboardText or disable send.
        editText.removeTextChangedListener(textWatcher);
        editText.setText("");
        pnlMouse.setVisibility(View.VISIBLE);
        pnlKeyboard.setVisibility(View.GONE);
        hideSoftKeyboard();

        if (ConnectionManager.getInstance().isConnected()) {
            ConnectionManager.getInstance().isMouseMode = true;
        }
    }


    private void showOverlayControlHandle() {
        if (!isAdded()) {
            return;
        }

        Activity activity = getActivity();
        if (activity != null && activity instanceof ControlActivity) {
            final ControlActivity controlActivity = (ControlActivity) activity;
            controlActivity.showOverlayControlHandle();
        }
    }

    private void showSoftKeyboard() {
        if (!isAdded()) {
            return;
        }

        // The request runs 300 ms after posting on editText, after showKeyboardPanel has asked for
        // focus.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        }, 300);
    }
    @Override
    public void onClick(View v) {
        // Any click on these buttons first hides the overlay control.
        hideOverlayControl();
        int id = v.getId();
        switch (id) {
            case R.id.btn_keyboard:
                showKeyboardPanel();
                break;
            case R.id.btn_scroll:
                // 버튼 표시만 제어하며, 실제상태는 버튼의 상태에 따라 처리됨.
                v.setSelected(!v.isSelected());
                break;
            case R.id.btn_help:
                showGuide();
                break;
            case R.id.btn_mouse:
                showMousePanel();
                break;
            case R.id.btn_send:
                // Send is enabled only while the text is non-empty. The text goes out as it is and
                // is not cleared afterwards.
                String text = editText.getText().toString();
                Command command = new Command("keyboard", PlayerType.GOM_REMOTE);
                command.putParam("action", "pastetext");
                command.putParam("text", text);

                ConnectionManager.getInstance().sendRequest(command);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The window resizes when the soft keyboard opens, rather than being panned.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View view = inflater.inflate(R.layout.fragment_mouse_control, container, false);

        pnlMouse = view.findViewById(R.id.pnl_mouse);
        view.findViewById(R.id.btn_keyboard).setOnClickListener(this);
        view.findViewById(R.id.btn_help).setOnClickListener(this);

        View btnLButton = view.findViewById(R.id.btn_l_button);
        MouseButtonListener leftButtonListener = new MouseButtonListener(true);
        // One listener per button handles both the tap and the long press and tracks a held state
        // between them.
        btnLButton.setOnClickListener(leftButtonListener);
        btnLButton.setOnLongClickListener(leftButtonListener);

        View btnRButton = view.findViewById(R.id.btn_r_button);
        MouseButtonListener rightButtonListener = new MouseButtonListener(false);
        btnRButton.setOnClickListener(rightButtonListener);
        btnRButton.setOnLongClickListener(rightButtonListener);

        btnToggleScroll = view.findViewById(R.id.btn_scroll);
        btnToggleScroll.setOnClickListener(this);
        view.findViewById(R.id.touch_pad).setOnTouchListener(this);

        // With long press turned off, a finger held still and then dragged is still delivered as
        // scrolls.
        gestureDetector = new GestureDetectorCompat(getContext(), this);
        gestureDetector.setIsLongpressEnabled(false);


        pnlKeyboard = view.findViewById(R.id.pnl_keyboard);
        editText = view.findViewById(R.id.edit_text);
        btnSend = view.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);
        // Send starts disabled. The text watcher, attached only in keyboard mode, turns it on for
        // non-empty text.
        btnSend.setEnabled(false);


        view.findViewById(R.id.btn_mouse).setOnClickListener(this);

        // Saved state takes priority over ConnectionManager, so a recreated view reopens the panel
        // it showed.
        if (savedInstanceState != null) {
            isMouseMode = savedInstanceState.getBoolean("isMouseMode");
        } else {
            isMouseMode = ConnectionManager.getInstance().isMouseMode;
            if (!isMouseMode) {
                final CharSequence keyboardText = ConnectionManager.getInstance().keyboardText;
                // The text is set before showKeyboardPanel adds the watcher, so the watcher does
                // not see it. That is why send is enabled here by hand when the text is non-empty.
                editText.setText(keyboardText);
                if (keyboardText != null && keyboardText.length() > 0) {
                    btnSend.setEnabled(true);
                }
            }
        }

        if (isMouseMode) {
            showMousePanel();
        } else {
            showKeyboardPanel();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the watcher from the last inflated editText when the fragment goes away.
        editText.removeTextChangedListener(textWatcher);
    }

    @Override
    public void onDestroyView() {
        hideSoftKeyboard();

        // The mode is read from which panel is visible at teardown. ConnectionManager gets it, and
        // the current text, only while connected.
        isMouseMode = pnlMouse.getVisibility() == View.VISIBLE;
        if (ConnectionManager.getInstance().isConnected()) {
            ConnectionManager.getInstance().isMouseMode = isMouseMode;
            ConnectionManager.getInstance().keyboardText = editText.getText();
        }

        super.onDestroyView();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Logger.log(TAG, "onDown");
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Logger.log(TAG, "onLongPress :" + e.getPointerCount());
        longPressed = true;
        sendLeftDown();
    }

    @Override
    public void onResume() {
        super.onResume();
        GRApplication.getInstance().getTracker().trackScreen(getActivity(), "MouseControlFragment");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pnlMouse is null when no view was created. Then no mode is saved, and onCreateView falls
        // back to ConnectionManager.
        if (pnlMouse != null) {
            outState.putBoolean("isMouseMode", pnlMouse.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Logger.log(TAG, "onScroll");
        scrolled = true;
        // Two or more fingers, or a selected scroll toggle, turn the drag into wheel steps; one
        // finger otherwise moves the pointer.
        if (e2.getPointerCount() > 1 || btnToggleScroll.isSelected()) {
            sendWheel(-distanceY);
        } else {
            sendMove(distanceX, distanceY);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Logger.log(TAG, "onSingleTapUp");
        // A tap on the pad that ends without scrolling sends a left click.
        sendLeftClick();
        return true;
    }

    /**
     * Wall-clock time of the last extra finger going down, compared when it lifts to detect a
     * two-finger tap.
     */
    private long multiTouchDownTime = 0;
    /**
     * Set by onLongPress after it sends a left down, and cleared when the last finger lifts.
     */
    boolean longPressed = false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        hideOverlayControl();

        // The detector sees each event before the timing checks below, so a scroll in this event
        // has already set scrolled.
        gestureDetector.onTouchEvent(event);

        long downTime = System.currentTimeMillis();
        int pointerCount = event.getPointerCount();

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                Logger.log(TAG, "ACTION_POINTER_DOWN");
                multiTouchDownTime = downTime;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                Logger.log(TAG, "ACTION_POINTER_UP : " + (downTime - multiTouchDownTime));
                // At a pointer-up the lifting finger still counts, so two fingers give a count of
                // 2. A second finger that goes down and up within 500 ms with no scroll in between
                // sends a right click. Lifted after 300 ms it clicks; after 600 ms, or after a
                // drag, it does not.
                if (pointerCount > 1 && (downTime - multiTouchDownTime) < 500 && !scrolled) {
                    sendRightClick();
                }
                scrolled = false;
                break;
            case MotionEvent.ACTION_UP:
                Logger.log(TAG, "ACTION_UP");
                // onLongPress 에서 down 이 전송된 경우
                if (longPressed) {
                    longPressed = false;
                }
                // Clearing scrolled when the last finger lifts lets a two-finger tap in the next
                // gesture count again.
                scrolled = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                scrolled = false;
                break;
        }

        // 항상 True 를 리턴하여 모든 동작처리를 직접 수행함.
        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final AppSettings settings = AppSettings.getInstance();
        // The guide opens on its own only once, because the setting is turned off right after it
        // is shown.
        if (settings.isShowMouseGuide()) {
            showGuide();
            settings.dismissMouseGuide();
        }
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text changes arriving after the fragment is detached are ignored.
            if (!isAdded()) {
                return;
            }

            if (s == null || s.length() == 0) {
                btnSend.setEnabled(false);
            } else {
                btnSend.setEnabled(true);
            }

            // The current text is kept in ConnectionManager only while connected, for onCreateView
            // to restore in keyboard mode.
            if(ConnectionManager.getInstance().isConnected()) {
                ConnectionManager.getInstance().keyboardText = s;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Drives one mouse button: a tap sends a click, while a long press sends down and the release
     * then sends up.
     */
    class MouseButtonListener implements View.OnClickListener, View.OnLongClickListener {
        boolean pressed = false;
        boolean left;

        MouseButtonListener(boolean left) {
            this.left = left;
        }

        @Override
        public void onClick(View v) {
            // After a long press, the click that follows on release ends the hold. It sends up
            // instead of a click and clears pressed.
            if (pressed) {
                if (left) {
                    sendLeftUp();
                } else {
                    sendRightUp();
                }
                pressed = false;
            } else {
                if (left) {
                    sendLeftClick();
                } else {
                    sendRightClick();
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            pressed = true;
            if (left) {
                sendLeftDown();
            } else {
                sendRightDown();
            }
            // Returning false leaves the long press unconsumed, so the view still delivers the
            // click on release, which onClick turns into the matching up.
            return false;
        }
    }
}
