/*
 * Touch pad overlay drawn over the game surface, and the same view in the launcher's editor. It
 * keeps four layouts (GAME, AIM, WEAPON, NAV; the editor's tab index is the position in LAYOUTS)
 * and turns the touches on their controls into an XInput-style pad state of seven values that is
 * sent through BriralorActivity.nativeSetPad. A tap outside the controls goes to nativeTap, and
 * holding the top-left corner sends Back to the game as Esc. Positions, scale and opacity live in
 * the launcher's preferences; a new view always starts from what was saved.
 */
package com.briralor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Runs in two modes. In edit mode touches drag controls and nothing reaches the game; otherwise
 * down, move and up events update held, rebuild the seven-value pad state and send it when it
 * differs from the last one sent. layout selects the shown set, movie adds the skip control, and
 * hiddenForGamepad turns off both drawing and touch.
 */
public class PadView extends View {
    // XInput button bits, the first of the seven values handed to nativeSetPad.
    static final int DPAD_UP = 0x0001, DPAD_DOWN = 0x0002, DPAD_LEFT = 0x0004, DPAD_RIGHT = 0x0008;
    static final int START = 0x0010, BACK = 0x0020, L_THUMB = 0x0040, R_THUMB = 0x0080;
    static final int LB = 0x0100, RB = 0x0200, A = 0x1000, B = 0x2000, X = 0x4000, Y = 0x8000;
    // Control kinds: a button sets its bit, a trigger sets its axis to 255, a stick sets two axes.
    private static final int BUTTON = 0, TRIGGER = 1, STICK = 2, STATE = 3;
    // Axis indexes into the pad state: triggers, then the two sticks.
    private static final int LT = 1, RT = 2, LSTICK = 3, RSTICK = 5;
    // The state names, in the order the game cycles through them with its state control.
    private static final String[] STATES = {"nav", "game", "weapon", "aim"};

    /**
     * One on-screen control. key names its saved position and word is the label drawn. kind says
     * how value is used: a button bit, or an axis index for a trigger or stick. x and y are
     * fractions of the view size, and size is a radius in dp.
     */
    private static final class Control {
        final String key, word;
        final int kind, value;
        final float defX, defY, size;
        float x, y;
        Control(String key, String word, int kind, int value, float x, float y, float size) {
            this.key = key; this.word = word; this.kind = kind; this.value = value;
            // Current and default positions start equal; the defaults are what resetCustom
            // restores and what saved positions are compared with.
            defX = this.x = x; defY = this.y = y; this.size = size;
        }
    }

    /**
     * Each call builds new Control objects, so every view and every diagnostic has its own
     * positions to move.
     */
    private static Control[] gameLayout() {
        return new Control[]{
            new Control("move", "MOVE", STICK, LSTICK, .16f, .68f, 60),
            new Control("jump", "JUMP", BUTTON, A, .86f, .78f, 30),
            new Control("dodge", "DODGE", BUTTON, B, .94f, .60f, 26),
            new Control("use", "USE", BUTTON, X, .78f, .60f, 26),
            new Control("aim", "AIM", TRIGGER, LT, .70f, .82f, 26),
            new Control("menu", "MENU", BUTTON, START, .92f, .10f, 20),
            new Control("state", "STATE", STATE, 0, .50f, .10f, 20)};
    }

    /**
     * The two stick controls fill axes 3-4 and 5-6 of the pad state.
     */
    private static Control[] aimLayout() {
        return new Control[]{
            new Control("move", "MOVE", STICK, LSTICK, .16f, .68f, 60),
            new Control("look", "LOOK", STICK, RSTICK, .80f, .55f, 50),
            new Control("fire", "FIRE", TRIGGER, RT, .92f, .85f, 28),
            new Control("aim", "AIM", TRIGGER, LT, .66f, .85f, 26),
            new Control("state", "STATE", STATE, 0, .50f, .10f, 20)};
    }

    private static Control[] weaponLayout() {
        return new Control[]{
            new Control("prev", "PREV", BUTTON, LB, .10f, .30f, 24),
            new Control("next", "NEXT", BUTTON, RB, .90f, .30f, 24),
            new Control("reload", "RELOAD", BUTTON, X, .84f, .70f, 28),
            new Control("swap", "SWAP", BUTTON, Y, .16f, .70f, 28),
            new Control("state", "STATE", STATE, 0, .50f, .10f, 20)};
    }

    /**
     * Like every layout, it ends with the state control at the top centre.
     */
    private static Control[] navLayout() {
        return new Control[]{
            new Control("up", "UP", BUTTON, DPAD_UP, .16f, .52f, 24),
            new Control("down", "DOWN", BUTTON, DPAD_DOWN, .16f, .84f, 24),
            new Control("left", "LEFT", BUTTON, DPAD_LEFT, .08f, .68f, 24),
            new Control("right", "RIGHT", BUTTON, DPAD_RIGHT, .24f, .68f, 24),
            new Control("ok", "OK", BUTTON, A, .86f, .76f, 30),
            new Control("back", "BACK", BUTTON, B, .94f, .56f, 24),
            new Control("state", "STATE", STATE, 0, .50f, .10f, 20)};
    }

    // Editor tabs 0..3 are GAME, AIM, WEAPON and NAV, as in Launcher.openPadEditor.
    private static final String[] LAYOUT_NAMES = {"game", "aim", "weapon", "nav"};
    /**
     * Indexed by layout number, in the same order as LAYOUT_NAMES, so layouts[layout] is the shown
     * set.
     */
    private final Control[][] layouts = defaultLayouts();
    // The skip control is shown only while a movie is detected; it presses START in the game.
    private final Control skip = new Control("skip", "SKIP", BUTTON, START, .90f, .88f, 28);

    private final SharedPreferences prefs;
    private final float density;
    /**
     * baseScale is the scale the caller passed, and resetCustom restores it; scale is the current
     * value, possibly loaded from preferences.
     */
    private final float baseScale;
    private float scale;
    private float opacity;
    private boolean editMode;
    /**
     * Index into layouts and LAYOUT_NAMES.
     */
    private int layout;
    private boolean movie;
    private boolean hiddenForGamepad;

    // Pointer id to the control it holds; a null control marks a touch outside every control.
    private final android.util.SparseArray<Control> held = new android.util.SparseArray<>();
    /**
     * Where each pointer went down, in view pixels, to tell a tap from a drag on release.
     */
    private final android.util.SparseArray<float[]> downAt = new android.util.SparseArray<>();
    /**
     * Pad state being built: index 0 holds button bits, 1 and 2 the triggers (0-255), 3-4 the left
     * stick X/Y and 5-6 the right stick X/Y (-32767..32767).
     */
    private final int[] state = new int[7];
    /**
     * The last state handed to nativeSetPad, so an unchanged state is not sent again.
     */
    private final int[] sent = new int[7];
    /**
     * Main-looper handler for the delayed corner Back, cancelled when a touch ends.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Holding the top-left corner this long sends Back.
    private static final long CORNER_HOLD_MS = 800;
    /**
     * Sends a key down followed by a key up, a full press, once the hold time has passed.
     */
    private final Runnable cornerBack = () -> {
        sendLog("[touch] corner-hold-back=1 Back sent as Esc");
        BriralorActivity.nativeKey(27, true);
        BriralorActivity.nativeKey(27, false);
    };

    /**
     * scale is the default size factor; it is used when no saved scale exists and is restored by
     * resetCustom.
     */
    public PadView(Context context, float scale) {
        super(context);
        prefs = context.getSharedPreferences(Launcher.PREFS, Context.MODE_PRIVATE);
        density = context.getResources().getDisplayMetrics().density;
        baseScale = scale;
        this.scale = prefs.getFloat("native_touch_v1_scale", scale);
        opacity = prefs.getFloat("pad_opacity", 1f);
        // Saved positions are read only when saveCustom has set pad_custom; otherwise every
        // control starts at its default.
        if (prefs.getBoolean("pad_custom", false)) {
            for (int l = 0; l < layouts.length; l++) {
                for (Control c : layouts[l]) {
                    c.x = prefs.getFloat(posKey(l, c, "x"), c.defX);
                    c.y = prefs.getFloat(posKey(l, c, "y"), c.defY);
                }
            }
        }
        // The game starts in the nav state, where its menus are.
        layout = 3;
    }

    /**
     * The order must match LAYOUT_NAMES, since posKey names keys by this index.
     */
    private static Control[][] defaultLayouts() {
        return new Control[][]{gameLayout(), aimLayout(), weaponLayout(), navLayout()};
    }

    /**
     * For example, the jump control of layout 0 gives "pad_pos_game_jump_x".
     */
    private static String posKey(int layout, Control c, String axis) {
        return "pad_pos_" + LAYOUT_NAMES[layout] + "_" + c.key + "_" + axis;
    }

    // ---- launcher editor ----

    public void setEditMode(boolean edit) {
        editMode = edit;
        // Entering edit mode starts at tab 0, the game layout.
        if (edit) layout = 0;
        invalidate();
    }

    /**
     * tab picks the layout by index, 0 to 3 as in LAYOUT_NAMES.
     */
    public void setEditTab(int tab) {
        layout = tab;
        invalidate();
    }

    public void adjustScale(float factor) {
        // The factor multiplies the scale, which is clamped to 0.5..2; 1.8 times 1.25 gives 2.25,
        // which is kept at 2.
        scale = Math.max(0.5f, Math.min(2f, scale * factor));
        invalidate();
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float value) {
        // Opacity is clamped to 0.2..1, so the controls never become fully invisible.
        opacity = Math.max(0.2f, Math.min(1f, value));
        invalidate();
    }

    /**
     * Changes only this view; the preferences keep their old values until saveCustom is called.
     */
    public void resetCustom() {
        for (Control[] controls : layouts) for (Control c : controls) { c.x = c.defX; c.y = c.defY; }
        scale = baseScale;
        opacity = 1f;
        invalidate();
    }

    public void saveCustom() {
        SharedPreferences.Editor e = prefs.edit();
        for (int l = 0; l < layouts.length; l++) {
            for (Control c : layouts[l]) {
                e.putFloat(posKey(l, c, "x"), c.x).putFloat(posKey(l, c, "y"), c.y);
            }
        }
        // pad_custom tells later views to read the saved positions; apply() writes the preferences
        // in the background.
        e.putBoolean("pad_custom", true).putFloat("native_touch_v1_scale", scale)
            .putFloat("pad_opacity", opacity).apply();
    }

    /**
     * Removes the position keys of every control in every layout but leaves pad_custom, scale and
     * opacity; the caller commits the editor.
     */
    static void clearSavedPositions(SharedPreferences.Editor editor) {
        Control[][] all = defaultLayouts();
        for (int l = 0; l < all.length; l++) {
            for (Control c : all[l]) editor.remove(posKey(l, c, "x")).remove(posKey(l, c, "y"));
        }
    }

    // One line for the exported log: whether a custom layout is saved, its scale, opacity and
    // how many controls were moved from their defaults.
    static String touchEditorDiagnostic(SharedPreferences p) {
        // Fresh default layouts supply the keys and defaults to compare with, independent of any
        // live view.
        Control[][] all = defaultLayouts();
        int moved = 0;
        for (int l = 0; l < all.length; l++) {
            for (Control c : all[l]) {
                // A control counts as moved when either saved coordinate differs exactly from its
                // default; missing keys read as the default.
                if (p.getFloat(posKey(l, c, "x"), c.defX) != c.defX
                        || p.getFloat(posKey(l, c, "y"), c.defY) != c.defY) moved++;
            }
        }
        return String.format(Locale.US, "custom=%d scale=%.2f opacity=%.2f moved=%d",
            p.getBoolean("pad_custom", false) ? 1 : 0, p.getFloat("native_touch_v1_scale", 1f),
            p.getFloat("pad_opacity", 1f), moved);
    }

    // ---- game side ----

    public void setMovieDetected(boolean detected) {
        // Repeated reports of the same state do nothing, so the log gets one line per change.
        if (movie == detected) return;
        movie = detected;
        // When the skip control goes away, pointers still on it are released so START does not
        // stay pressed.
        if (!detected) release(skipPointers());
        sendLog("[skip] skip-v2 movie-only=1 SKIP " + (detected ? "visible" : "gone"));
        invalidate();
    }

    /**
     * Unlike rebuild, this sends the zero state even if it equals the last one sent.
     */
    public void clearInput(String reason) {
        held.clear();
        downAt.clear();
        handler.removeCallbacks(cornerBack);
        java.util.Arrays.fill(state, 0);
        sendPad();
        sendLog("[touch] input cleared (" + reason + ")");
    }

    public void setHiddenForGamepad(boolean hidden, String reason) {
        if (hidden == hiddenForGamepad) return;
        hiddenForGamepad = hidden;
        // Hiding clears the held input so no button stays pressed while the view ignores touches.
        if (hidden) clearInput("hidden " + reason);
        invalidate();
    }

    /**
     * For example "nav", or "hidden-nav" while a gamepad hides the controls.
     */
    public String stateName() {
        return (hiddenForGamepad ? "hidden-" : "") + LAYOUT_NAMES[layout];
    }

    private List<Control> visibleControls() {
        List<Control> list = new ArrayList<>();
        for (Control c : layouts[layout]) list.add(c);
        // The skip control comes last and is never shown in the editor.
        if (movie && !editMode) list.add(skip);
        return list;
    }

    /**
     * Radius in pixels: size 30 dp at density 2.0 and scale 1.0 gives 60 px.
     */
    private float radius(Control c) {
        return c.size * density * scale;
    }

    /**
     * Returns the last visible control whose circle contains the point, so with overlapping
     * controls the later one in visibleControls wins; null when the point hits none.
     */
    private Control hit(float x, float y) {
        Control best = null;
        for (Control c : visibleControls()) {
            float dx = x - c.x * getWidth(), dy = y - c.y * getHeight();
            if (dx * dx + dy * dy <= radius(c) * radius(c)) best = c;
        }
        return best;
    }

    /**
     * Pointer ids whose held control is the skip control.
     */
    private List<Integer> skipPointers() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < held.size(); i++) if (held.valueAt(i) == skip) ids.add(held.keyAt(i));
        return ids;
    }

    /**
     * Rebuilds without an event, so stick axes come out 0 until the next touch event rebuilds
     * them.
     */
    private void release(List<Integer> ids) {
        for (int id : ids) held.remove(id);
        rebuild();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves the touch unhandled by this view while the controls are hidden.
        if (hiddenForGamepad) return false;
        int action = ev.getActionMasked();
        int index = ev.getActionIndex();
        int id = ev.getPointerId(index);
        float x = ev.getX(index), y = ev.getY(index);
        // Edit mode registers only the first pointer's ACTION_DOWN; ACTION_UP or ACTION_CANCEL
        // ends the drag.
        if (editMode) {
            // Dragging moves the touched control; nothing is sent to the game.
            if (action == MotionEvent.ACTION_DOWN) held.put(id, hit(x, y));
            Control c = held.get(id);
            if (c != null && action == MotionEvent.ACTION_MOVE) {
                // Positions are stored as fractions clamped to 0..1, so a control stays on screen
                // when the view size changes.
                c.x = Math.max(0f, Math.min(1f, x / getWidth()));
                c.y = Math.max(0f, Math.min(1f, y / getHeight()));
                invalidate();
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) held.clear();
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                Control c = hit(x, y);
                held.put(id, c);
                downAt.put(id, new float[]{x, y});
                // The state control switches the layout on press and is never held, so it adds
                // nothing to the pad state.
                if (c != null && c.kind == STATE) {
                    // In layout 0, "game" is at index 1 in STATES, so the next state is "weapon",
                    // which is layout 2; from "aim" the cycle wraps to "nav".
                    String next = STATES[(indexOf(STATES, LAYOUT_NAMES[layout]) + 1) % STATES.length];
                    layout = indexOf(LAYOUT_NAMES, next);
                    sendLog("[touch] state " + stateName());
                    held.remove(id);
                    invalidate();
                } else if (c == null && x < getWidth() * .12f && y < getHeight() * .15f) {
                    handler.postDelayed(cornerBack, CORNER_HOLD_MS);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // indexOfKey is needed because get also returns null for a pointer never recorded;
                // only a recorded null means the touch began outside every control.
                float[] from = downAt.get(id);
                boolean wasOutside = held.indexOfKey(id) >= 0 && held.get(id) == null;
                held.remove(id);
                downAt.remove(id);
                // Any pointer going up cancels a pending corner Back, so it fires only if no
                // pointer goes up during the 800 ms.
                handler.removeCallbacks(cornerBack);
                // A short touch outside the controls is a tap at its place as a fraction of the
                // view, so it does not depend on the render size.
                if (wasOutside && action != MotionEvent.ACTION_CANCEL && from != null
                        && Math.hypot(x - from[0], y - from[1]) < 24 * density) {
                    // A touch that moved less than 24 dp counts as a tap; at density 3 that limit
                    // is 72 px.
                    BriralorActivity.nativeTap(x / getWidth(), y / getHeight());
                }
                break;
            }
            // Other actions change nothing and skip the rebuild.
            default:
                return true;
        }
        // MOVE also reaches this point, so the stick axes follow the finger on every move event.
        rebuild(ev);
        return true;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) if (names[i].equals(name)) return i;
        // An unknown name falls back to index 0.
        return 0;
    }

    private void rebuild() {
        rebuild(null);
    }

    // Builds the pad state from the held controls and sends it when it changed.
    private void rebuild(MotionEvent ev) {
        // The state is built from scratch each time, so a released control drops out simply by
        // leaving held.
        java.util.Arrays.fill(state, 0);
        for (int i = 0; i < held.size(); i++) {
            Control c = held.valueAt(i);
            // Touches outside every control stay in held with a null value and add nothing.
            if (c == null) continue;
            // Buttons combine by OR: JUMP (A, 0x1000) held with MENU (START, 0x0010) gives 0x1010.
            if (c.kind == BUTTON) state[0] |= c.value;
            else if (c.kind == TRIGGER) state[c.value] = 255;
            else if (c.kind == STICK && ev != null) {
                // Without the event (rebuild()), or when the pointer is not in it, the stick's
                // axes stay 0.
                int p = ev.findPointerIndex(held.keyAt(i));
                if (p < 0) continue;
                float r = radius(c);
                // Finger offset from the centre in radii, clamped to -1..1; with a radius of 165
                // px, a finger 82.5 px to the right gives 0.5, which is sent as 16384.
                float dx = Math.max(-1f, Math.min(1f, (ev.getX(p) - c.x * getWidth()) / r));
                float dy = Math.max(-1f, Math.min(1f, (ev.getY(p) - c.y * getHeight()) / r));
                state[c.value] = Math.round(dx * 32767);
                // Y is negated so pushing up gives a positive axis, since screen Y grows
                // downwards.
                state[c.value + 1] = Math.round(-dy * 32767);
            }
        }
        // invalidate follows every rebuild, so pressed controls are redrawn even when the sent
        // state is unchanged.
        if (!java.util.Arrays.equals(state, sent)) sendPad();
        invalidate();
    }

    private void sendPad() {
        // sent is updated before the call, so a failing call does not cause the same state to be
        // sent again.
        System.arraycopy(state, 0, sent, 0, 7);
        try {
            BriralorActivity.nativeSetPad(state[0], state[1], state[2], state[3], state[4], state[5], state[6]);
        } catch (Throwable ignored) {
            // In the launcher's editor no game library is loaded.
        }
    }

    /**
     * Logs only in the game; editor actions are not logged.
     */
    private void sendLog(String msg) {
        if (editMode) return;
        try {
            BriralorActivity.nativeTouchLog(msg);
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hiddenForGamepad) return;
        // An opacity of 0.5 gives alpha 128, since Math.round(127.5) is 128.
        int alpha = Math.round(255 * opacity);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Control c : visibleControls()) {
            // A control counts as pressed while any pointer holds it.
            boolean pressed = held.indexOfValue(c) >= 0;
            float cx = c.x * getWidth(), cy = c.y * getHeight(), r = radius(c);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c == skip ? Color.rgb(200, 60, 50) : pressed ? Color.rgb(120, 215, 250)
                : Color.rgb(20, 48, 72));
            // Alpha is set again after each setColor, because setColor also replaces the alpha.
            paint.setAlpha(alpha);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(editMode && pressed ? Color.YELLOW : Color.rgb(120, 215, 250));
            paint.setAlpha(alpha);
            canvas.drawCircle(cx, cy, r, paint);
            // The prompt badge: the control's word in its middle.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pressed && c != skip ? Color.rgb(6, 13, 22) : Color.WHITE);
            paint.setAlpha(alpha);
            // Text size follows scale like the radius does, and the 4 dp baseline shift roughly
            // centres the label vertically.
            paint.setTextSize(11 * density * scale);
            canvas.drawText(c.word, cx, cy + 4 * density * scale, paint);
        }
    }

    // ---- gamepads ----

    static List<InputDevice> realGamepads() {
        // Collects the attached devices that pass isRealGamepad, in the order getDeviceIds returns
        // them.
        List<InputDevice> pads = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(id);
            if (isRealGamepad(dev)) pads.add(dev);
        }
        return pads;
    }

    static boolean isRealGamepad(InputDevice dev) {
        // Null devices and virtual devices never count.
        return dev != null && !dev.isVirtual() && padSources(dev);
    }

    private static boolean padSources(InputDevice dev) {
        int s = dev.getSources();
        // Each source constant includes its class bits, so the whole mask is compared rather than
        // any single overlapping bit.
        return (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * Returns the trimmed name, or null when there is none or it is blank.
     */
    static String gamepadName(InputDevice dev) {
        String name = dev != null ? dev.getName() : null;
        return name == null || name.trim().isEmpty() ? null : name.trim();
    }

    // Every attached gamepad or joystick is a candidate and is logged, hiding touch or not.
    static List<InputDevice> touchVisibilityCandidates() {
        List<InputDevice> list = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(id);
            if (dev != null && padSources(dev)) list.add(dev);
        }
        return list;
    }

    // Only an external real pad hides touch; virtual and built-in devices (uinput shoulder keys
    // included) keep it.
    static boolean hidesTouch(InputDevice dev) {
        return isRealGamepad(dev) && external(dev) && !uinput(dev);
    }

    private static boolean external(InputDevice dev) {
        // isExternal exists only from Android 10 (API 29); below that, every device is taken as
        // built in, so none hides touch.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && dev.isExternal();
    }

    private static boolean uinput(InputDevice dev) {
        // Matched case-insensitively anywhere in the device name.
        String name = dev.getName();
        return name != null && name.toLowerCase(Locale.US).contains("uinput");
    }

    static String touchDeviceDiagnostic(InputDevice dev) {
        // One log line per device, with its flags as 0 or 1 and its sources in hex.
        return String.format(Locale.US, "id=%d name=\"%s\" sources=0x%x virtual=%d external=%d uinput=%d hides=%d",
            dev.getId(), dev.getName(), dev.getSources(), dev.isVirtual() ? 1 : 0, external(dev) ? 1 : 0,
            uinput(dev) ? 1 : 0, hidesTouch(dev) ? 1 : 0);
    }
}
