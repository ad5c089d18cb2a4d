/*
 * Drives the mouse and keyboard tab of GomPlayerControlActivity, and its guide screen, against a
 * PC on loopback. The open helper starts the PC at a given protocol version, connects the way a
 * user does, and builds the screen on a chosen tab. Tests then dispatch synthetic touch events and
 * clicks, wait for the n-th "mouse" or "keyboard" command at the PC, and read the PC's control
 * state: clicks, button state, pointer position, wheel and typed text. Commands are counted over
 * the whole test, so each awaitCommand count is one more than the one before. tearDown stops pc,
 * so every test has to call open.
 */
package com.fenmevik.remote.control;

import static com.fenmevik.remote.control.ControlTestSupport.awaitCommand;
import static com.fenmevik.remote.control.ControlTestSupport.param;
import static com.fenmevik.remote.control.ControlTestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.fenmevik.remote.NetTestSupport;
import com.fenmevik.remote.R;
import com.fenmevik.remote.common.AppSettings;
import com.fenmevik.remote.common.widget.TabMenuBar;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.stubs.PcStandIn;
import com.fenmevik.remote.stubs.PlayerControls;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The mouse and keyboard tab against the PC stand-in, and the mouse guide.
 */
@RunWith(RobolectricTestRunner.class)
public class MouseTabTest {
    private PcStandIn pc;
    private PlayerControls controls;
    private GomPlayerControlActivity activity;

    @Before
    public void setUp() throws Exception {
        // a fresh preferences store for this test's application before a test marks the guide
        // (connect makes another one later, on the same application, so the mark holds)
        NetTestSupport.freshSingletons();
    }

    @After
    public void tearDown() {
        // The connection is closed before the PC is stopped. mouseTabOnlyFromProtocol16 follows
        // the same order between its two opens.
        ConnectionManager.getInstance().close();
        pc.stop();
    }

    /**
     * The screen is built from a copy of the Intent the app started after login, with the tab
     * index replaced by the one given here.
     */
    private void open(String protocol, int tab) throws Exception {
        pc = ControlTestSupport.startPc(protocol);
        controls = pc.controls;
        activity = screen(GomPlayerControlActivity.class, ControlTestSupport.connect(pc), tab).get();
    }

    /**
     * Clicks the index-th button of the tab bar, then runs the pending fragment transactions so
     * the new tab's views can be found straight away.
     */
    private void selectTab(int index) {
        ((TabMenuBar) activity.findViewById(R.id.pnlMenu)).getChildAt(index).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Builds one pointer per point, with ids 0, 1 and so on in order. The caller must encode any
     * pointer index into action, as the two-finger tap does.
     */
    private static MotionEvent event(int action, float[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Sends one move, so the pad sees a single delta of (x1 - x0, y1 - y0). The up event repeats
     * the end point so it adds no further motion.
     */
    private void drag(View pad, float x0, float y0, float x1, float y1) {
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new float[]{x0, y0}));
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, new float[]{x1, y1}));
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, new float[]{x1, y1}));
    }

    @Test
    public void mouseTabOnlyFromProtocol16() throws Exception {
        // Under protocol 1.5 there are four tabs and the section repeat button is gone.
        open("1.5", 0);
        assertEquals(4, ((TabMenuBar) activity.findViewById(R.id.pnlMenu)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.btnSectionRepeat).getVisibility());
        // pc and activity are replaced by the next open, so the first connection is closed here.
        ConnectionManager.getInstance().close();
        pc.stop();

        open("1.6", 0);
        TabMenuBar tabs = activity.findViewById(R.id.pnlMenu);
        // Protocol 1.6 adds a fifth tab, labelled "Mouse", at index 4.
        assertEquals(5, tabs.getChildCount());
        assertEquals("Mouse", ((Button) tabs.getChildAt(4)).getText().toString());
    }

    @Test
    public void touchpadSendsMovesClicksAndWheel() throws Exception {
        // Marking the guide as seen first stops the guide screen from starting when tab 4 opens.
        AppSettings.getInstance().dismissMouseGuide();
        open("1.6", 4);
        View pad = activity.findViewById(R.id.touch_pad);

        // Dragging from (100,100) to (160,130) gives dx = 60 and dy = 30, which the command
        // carries as "60.0" and "30.0".
        drag(pad, 100, 100, 160, 130);
        JsonObject move = awaitCommand(pc, "mouse", 1);
        assertEquals("move", param(move, "action"));
        assertEquals("60.0", param(move, "dx"));
        assertEquals("30.0", param(move, "dy"));

        // A down and an up at the same point with no move count as a left click, which is the
        // second mouse command.
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new float[]{200, 200}));
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, new float[]{200, 200}));
        awaitCommand(pc, "mouse", 2);
        assertEquals(1, controls.leftClicks);

        // A second finger goes down and up at pointer index 1 (shifted into the action) while the
        // first stays down. This is read as a right click, the third command.
        float[] a = {100, 100}, b = {200, 100};
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, a));
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, b));
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, b));
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_UP, a));
        awaitCommand(pc, "mouse", 3);
        assertEquals(1, controls.rightClicks);

        // In scroll mode a vertical drag of 60 is sent as dz "60.0" instead of as a move.
        activity.findViewById(R.id.btn_scroll).performClick();
        drag(pad, 100, 100, 100, 160);
        assertEquals("60.0", param(awaitCommand(pc, "mouse", 4), "dz"));

        // A long click holds the left button down, and the next plain click releases it, so
        // leftDown goes true and then false.
        View left = activity.findViewById(R.id.btn_l_button);
        left.performLongClick();
        awaitCommand(pc, "mouse", 5);
        assertTrue(controls.leftDown);
        left.performClick();
        awaitCommand(pc, "mouse", 6);
        assertFalse(controls.leftDown);
        activity.findViewById(R.id.btn_r_button).performClick();
        awaitCommand(pc, "mouse", 7);
        assertEquals(2, controls.rightClicks);
        // The wheel total of 60 comes from the single scroll drag. The pointer position is the
        // PC's value after the moves sent above.
        assertEquals(460, controls.mouseX);
        assertEquals(330, controls.mouseY);
        assertEquals(60, controls.wheel);
    }

    @Test
    public void keyboardSendsTypedTextAndKeepsTheDraft() throws Exception {
        AppSettings.getInstance().dismissMouseGuide();
        open("1.6", 4);
        // The keyboard button opens the keyboard panel. Send stays disabled while the text is
        // empty.
        activity.findViewById(R.id.btn_keyboard).performClick();
        View send = activity.findViewById(R.id.btn_send);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pnl_keyboard).getVisibility());
        assertFalse(send.isEnabled());

        ((EditText) activity.findViewById(R.id.edit_text)).setText("hello pc");
        // Entering text enables send.
        assertTrue(send.isEnabled());
        send.performClick();
        JsonObject keyboard = awaitCommand(pc, "keyboard", 1);
        // The text goes out with the action "pastetext", and the PC records it as typed.
        assertEquals("pastetext", param(keyboard, "action"));
        assertEquals("hello pc", controls.typed.toString());

        // Leaving tab 4 and coming back keeps the panel open, the draft text and the enabled send
        // button.
        selectTab(0);
        selectTab(4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pnl_keyboard).getVisibility());
        assertEquals("hello pc", ((EditText) activity.findViewById(R.id.edit_text)).getText().toString());
        assertTrue(activity.findViewById(R.id.btn_send).isEnabled());
    }

    @Test
    public void guideShowsTheFirstTimeOnlyAndFromItsButton() throws Exception {
        // The guide was not dismissed in this test, so the first visit to tab 4 starts
        // MouseGuideActivity.
        open("1.6", 4);
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(MouseGuideActivity.class.getName(), guide.getComponent().getClassName());

        MouseGuideActivity guideScreen = Robolectric.buildActivity(MouseGuideActivity.class, guide).setup().get();
        View keyboard = guideScreen.findViewById(R.id.keyboard);
        // The guide places the keyboard icon at the keyboardIconMarginTop extra it was given plus
        // the mouse_guide_keyboard_margin_top dimension.
        int dimen = guideScreen.getResources().getDimensionPixelSize(R.dimen.mouse_guide_keyboard_margin_top);
        assertEquals(guide.getIntExtra("keyboardIconMarginTop", -1) + dimen,
                ((RelativeLayout.LayoutParams) keyboard.getLayoutParams()).topMargin);
        // Confirming closes the guide.
        guideScreen.findViewById(R.id.btn_confirm).performClick();
        assertTrue(guideScreen.isFinishing());

        // Once the guide has been confirmed, returning to tab 4 starts nothing.
        selectTab(0);
        selectTab(4);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The help button opens the guide whether or not it has been seen.
        activity.findViewById(R.id.btn_help).performClick();
        assertEquals(MouseGuideActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
