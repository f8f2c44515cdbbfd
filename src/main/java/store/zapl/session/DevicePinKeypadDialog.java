/*
 * Builds and runs a full-screen keypad dialog that collects a four-digit PIN and reports one
 * outcome to a Callback. show() builds the view tree in code. Each key tap then feeds
 * DevicePinEntry, redraws the title and dots through render(), and lets advance() act on the
 * entry's evaluation. In Provision mode a confirmed PIN is checked by DevicePinPolicy, and
 * confirmation mismatches are counted up to MAX_MISMATCHES. In Login mode with an
 * AttemptSubmitter, submitAttempt locks the UI and waits for the sink. Every terminal path goes
 * through finish(), whose finished flag lets the callback fire at most once and stops later
 * redraws.
 */
package store.zapl.session;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Full-screen four-digit PIN keypad dialog.
 *
 * <ul>
 *   <li>{@link DevicePinKeypadDialog.Mode#Provision} — enter + confirm; a
 *       common/weak PIN re-prompts, too many confirmation mismatches or a
 *       cancel resolve the result exactly once;
 *   <li>{@link DevicePinKeypadDialog.Mode#Verify} — enter only;
 *   <li>{@link DevicePinKeypadDialog.Mode#Login} — enter only; with an
 *       {@link AttemptSubmitter} the PIN is handed to it instead of being
 *       returned. Also shows an account fallback and a switch-account link.
 * </ul>
 */
final class DevicePinKeypadDialog {

    /** Terminal outcomes reported to the {@link Callback}. */
    enum Outcome {
        /**
         * Reached from advance when the PIN is confirmed and accepted, or from the sink's success;
         * in the latter case the callback gets a null PIN because the submitter already received
         * it.
         */
        Confirmed,
        /**
         * Reported by handleBack when the entry cannot step back, and after the sink's terminal
         * call.
         */
        Cancelled,
        /**
         * Reported only once the confirmation mismatch count reaches MAX_MISMATCHES.
         */
        Mismatch,
        BlockedCommonPin,
        /** Login-only: the user chose to sign in another way. */
        AccountAuth,
        /** Login-only: the user chose to switch account. */
        SwitchAccount,
        /** The user tapped the recovery link. */
        ForgotPin
    }

    enum Mode {
        /**
         * The only mode that passes true to the DevicePinEntry constructor, titles the screen by
         * entry phase and screens the confirmed PIN through DevicePinPolicy.
         */
        Provision,
        /**
         * Behaves like Login without a submitter: the confirmed PIN goes straight back to the
         * callback, with no policy check and with the account links hidden.
         */
        Verify,
        /**
         * Returning-user unlock — enter only, never asks for confirmation.
         * An {@link AttemptSubmitter}, when given, performs the actual submit.
         */
        Login
    }

    /**
     * Called from finish, which the shown code reaches only on the UI thread, and at most once per
     * dialog because of the finished flag.
     */
    interface Callback {
        /** The PIN is non-null only when it is handed back to the caller on {@link Outcome#Confirmed}. */
        void onResult(Outcome outcome, char[] pin);
    }

    /**
     * Receives the PIN entered in Login mode. {@code submit} eventually
     * invokes exactly one of {@link AttemptSink#success},
     * {@link AttemptSink#wrongPin}, or {@link AttemptSink#terminal}, possibly
     * from a background thread.
     */
    interface AttemptSubmitter {
        /**
         * Called on the UI thread with the PIN taken from the entry; while it is pending the
         * dialog's submitting flag blocks every key and link.
         */
        void submit(char[] pin, AttemptSink sink);
    }

    /**
     * Each method posts its work through runOnUiThread, so a sink may be called from any thread.
     */
    interface AttemptSink {
        /** Accepted — the dialog resolves {@link Outcome#Confirmed}. */
        void success();

        /** Wrong PIN — the dialog clears and re-prompts. */
        void wrongPin();

        /** Unrecoverable failure — the dialog resolves {@link Outcome#Cancelled}. */
        void terminal(String message);
    }

    /** Confirmation mismatches before the dialog resolves {@link Outcome#Mismatch}. */
    static final int MAX_MISMATCHES = 3;

    private final Activity activity;
    private final Mode mode;
    private final DevicePinEntry entry;
    private final Callback callback;
    private final DevicePinTheme theme;
    private final AttemptSubmitter submitter; // only used in Mode.Login; may be null

    /**
     * Created by show and null until then; finish checks for that before dismissing.
     */
    private Dialog dialog;
    private LinearLayout dotsRow;
    private TextView title;
    private TextView hint;
    private GridLayout keypad;
    private TextView fallback;
    private TextView switchAccount;
    private TextView recovery;
    private TextView back;
    private ProgressBar progress;
    // Null hides the recovery link.
    private String recoveryLabel;

    /**
     * Counts confirmation mismatches since the dialog opened or since the user last stepped back
     * to entry; handleBack resets it.
     */
    private int mismatches;
    /**
     * Set once by finish; render and handleBack do nothing afterwards.
     */
    private boolean finished;
    /**
     * True from submitAttempt until the sink reports wrongPin or terminal; key and link listeners
     * return early while it is set. After success it stays set, since the dialog has already
     * finished.
     */
    private boolean submitting;

    /**
     * Defaults to Provision, with no theme mode and no submitter.
     */
    DevicePinKeypadDialog(Activity activity, Callback callback) {
        this(activity, Mode.Provision, null, null, callback);
    }

    DevicePinKeypadDialog(Activity activity, Mode mode, Callback callback) {
        this(activity, mode, null, null, callback);
    }

    DevicePinKeypadDialog(
            Activity activity,
            Mode mode,
            String themeMode,
            AttemptSubmitter submitter,
            Callback callback) {
        this.activity = activity;
        this.mode = mode;
        // The flag is true only in Provision mode.
        this.entry = new DevicePinEntry(mode == Mode.Provision);
        this.callback = callback;
        this.theme = DevicePinTheme.of(themeMode);
        this.submitter = submitter;
    }

    /** Shows a recovery link with the given label that resolves {@link Outcome#ForgotPin}. */
    DevicePinKeypadDialog withRecovery(String label) {
        // Read only while show builds the views, so it has to be set before show; a null label
        // keeps the link hidden.
        this.recoveryLabel = label;
        return this;
    }

    /**
     * Builds the views, wires back-key and inset handling, paints the initial state and shows the
     * dialog. A second call builds a new dialog and points every view field at it.
     */
    void show() {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setBackgroundColor(theme.background);
        // dp scales by screen density; at density 2.75 the 24 dp side padding becomes round(66.0)
        // = 66 px.
        content.setPadding(dp(24), dp(12), dp(24), dp(4));

        // Top-leading back button: steps back from confirmation or cancels.
        back = new TextView(activity);
        back.setText("‹  Назад");
        back.setTextSize(16);
        back.setTextColor(theme.accent);
        back.setContentDescription("Назад");
        back.setGravity(Gravity.CENTER_VERTICAL);
        back.setMinHeight(dp(48));
        back.setMinWidth(dp(96));
        back.setPadding(dp(4), dp(12), dp(16), dp(12));
        back.setClickable(true);
        back.setFocusable(true);
        back.setOnClickListener(v -> handleBack());
        LinearLayout.LayoutParams backParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        backParams.gravity = Gravity.START;
        back.setLayoutParams(backParams);
        content.addView(back);

        TextView logo = new TextView(activity);
        logo.setText("ZAPL");
        logo.setTextSize(26);
        logo.setTypeface(null, Typeface.BOLD);
        logo.setLetterSpacing(0.18f);
        logo.setTextColor(theme.accent);
        logo.setGravity(Gravity.CENTER);
        content.addView(logo);

        title = new TextView(activity);
        title.setTextSize(19);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(theme.textPrimary);
        title.setPadding(0, dp(28), 0, 0);
        content.addView(title);

        dotsRow = new LinearLayout(activity);
        dotsRow.setOrientation(LinearLayout.HORIZONTAL);
        dotsRow.setGravity(Gravity.CENTER);
        dotsRow.setPadding(0, dp(16), 0, dp(8));
        // One dot per PIN digit; render colours the first entry.filled() dots and leaves the rest
        // empty.
        for (int i = 0; i < DevicePinPolicy.PIN_LENGTH; i++) {
            View dot = new View(activity);
            LinearLayout.LayoutParams p =
                    new LinearLayout.LayoutParams(dp(14), dp(14));
            p.setMargins(dp(9), 0, dp(9), 0);
            dot.setLayoutParams(p);
            dotsRow.addView(dot);
        }
        content.addView(dotsRow);

        hint = new TextView(activity);
        hint.setTextSize(13.5f);
        hint.setGravity(Gravity.CENTER);
        hint.setTextColor(theme.error);
        hint.setMinHeight(dp(36));
        hint.setPadding(dp(8), 0, dp(8), 0);
        content.addView(hint);

        progress = new ProgressBar(activity);
        progress.setIndeterminate(true);
        // INVISIBLE rather than GONE keeps its 26 dp slot, so the keypad does not shift when
        // renderBusy shows the spinner.
        progress.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams progressParams =
                new LinearLayout.LayoutParams(dp(26), dp(26));
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        progress.setLayoutParams(progressParams);
        content.addView(progress);

        keypad = new GridLayout(activity);
        keypad.setColumnCount(3);
        keypad.setPadding(0, dp(8), 0, 0);
        // With three columns, digits 1 to 9 fill three rows; the spacer then takes the first cell
        // of the fourth row, so 0 sits under 8 and backspace under 9.
        for (int digit = 1; digit <= 9; digit++) {
            keypad.addView(digitKey((char) ('0' + digit)));
        }
        keypad.addView(spacerKey());
        keypad.addView(digitKey('0'));
        // Backspace only edits and redraws; unlike the digit keys it never calls advance.
        keypad.addView(actionKey("⌫", v -> {
            if (submitting) return;
            entry.backspace();
            render();
        }));
        content.addView(keypad);

        fallback = new TextView(activity);
        fallback.setText("Войти другим способом");
        fallback.setTextSize(14.5f);
        fallback.setGravity(Gravity.CENTER);
        fallback.setTextColor(theme.accent);
        fallback.setMinHeight(dp(fallbackMinHeightDp()));
        fallback.setPadding(dp(16), dp(10), dp(16), dp(10));
        fallback.setOnClickListener(v -> {
            // Ignore taps while an attempt is in flight.
            if (submitting) return;
            finish(Outcome.AccountAuth, null);
        });
        // Only shown in Login mode.
        fallback.setVisibility(mode == Mode.Login ? View.VISIBLE : View.GONE);
        content.addView(fallback);

        switchAccount = new TextView(activity);
        switchAccount.setText("Сменить аккаунт");
        switchAccount.setTextSize(14.5f);
        switchAccount.setGravity(Gravity.CENTER);
        switchAccount.setTextColor(theme.textSecondary);
        switchAccount.setMinHeight(dp(fallbackMinHeightDp()));
        switchAccount.setPadding(dp(16), dp(10), dp(16), dp(10));
        switchAccount.setOnClickListener(v -> {
            // Same guard as `fallback` above.
            if (submitting) return;
            finish(Outcome.SwitchAccount, null);
        });
        switchAccount.setVisibility(mode == Mode.Login ? View.VISIBLE : View.GONE);
        content.addView(switchAccount);

        recovery = new TextView(activity);
        recovery.setText(recoveryLabel == null ? "" : recoveryLabel);
        recovery.setTextSize(14.5f);
        recovery.setGravity(Gravity.CENTER);
        recovery.setTextColor(theme.accent);
        recovery.setMinHeight(dp(fallbackMinHeightDp()));
        recovery.setPadding(dp(16), dp(10), dp(16), dp(10));
        recovery.setOnClickListener(v -> {
            // Same guard as `fallback` above.
            if (submitting) return;
            finish(Outcome.ForgotPin, null);
        });
        recovery.setVisibility(recoveryLabel == null ? View.GONE : View.VISIBLE);
        content.addView(recovery);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(
                content,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        content.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout host = new FrameLayout(activity);
        host.setBackgroundColor(theme.background);
        host.addView(
                scroll,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // The window settings below make the dialog fill the screen and match the theme
        // background.
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        dialog.setContentView(host);
        dialog.setCanceledOnTouchOutside(false);
        // System back behaves like the back button.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // Only the key-up half of a back press is handled, so one press runs handleBack once.
            // Returning true consumes it, so the dialog's default back handling on key-up never
            // cancels the dialog behind the code's back.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_UP) {
                handleBack();
                return true;
            }
            return false;
        });
        // Pad the content by the system bar insets.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            int top, bottom;
            // API 30 and later read system-bar insets through WindowInsets.Type; older releases
            // use the deprecated system-window getters. Only top and bottom are applied, and the
            // insets are returned unconsumed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars =
                        insets.getInsets(WindowInsets.Type.systemBars());
                top = bars.top;
                bottom = bars.bottom;
            } else {
                @SuppressWarnings("deprecation")
                int t = insets.getSystemWindowInsetTop();
                @SuppressWarnings("deprecation")
                int b = insets.getSystemWindowInsetBottom();
                top = t;
                bottom = b;
            }
            v.setPadding(0, top, 0, bottom);
            return insets;
        });
        // Requests an inset pass so the listener above gets to pad the scroll view.
        scroll.requestApplyInsets();
        Window window = dialog.getWindow();
        // getWindow may return null; the sizing and colours are then skipped.
        if (window != null) {
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(theme.background));
            // System bars match the dialog background.
            window.setStatusBarColor(theme.background);
            window.setNavigationBarColor(theme.background);
        }
        // Runs before show so the title and empty dots are in place for the first frame.
        render();
        dialog.show();
    }

    private View digitKey(char ch) {
        // The digit is stored, any earlier error hint is cleared and the dots are redrawn before
        // advance evaluates the entry. advance may then re-render, submit or finish.
        return actionKey(String.valueOf(ch), v -> {
            if (submitting) return;
            entry.append(ch);
            hint.setText("");
            render();
            advance();
        });
    }

    private View spacerKey() {
        // A blank cell sized like a key, used only to shift 0 into the centre column.
        View spacer = new View(activity);
        spacer.setLayoutParams(keyParams());
        return spacer;
    }

    private TextView actionKey(String label, View.OnClickListener listener) {
        TextView key = new TextView(activity);
        key.setText(label);
        key.setTextSize(23);
        key.setGravity(Gravity.CENTER);
        key.setTextColor(theme.keyText);
        key.setLayoutParams(keyParams());
        key.setBackground(keyBackground());
        key.setClickable(true);
        key.setFocusable(true);
        key.setOnClickListener(listener);
        return key;
    }

    private GridLayout.LayoutParams keyParams() {
        // Each key is 88 by 64 dp with 6 dp side and 5 dp vertical margins, so a three-key row
        // spans 3 × (88 + 12) = 300 dp.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = dp(88);
        params.height = dp(64);
        params.setMargins(dp(6), dp(5), dp(6), dp(5));
        return params;
    }

    private StateListDrawable keyBackground() {
        StateListDrawable drawable = new StateListDrawable();
        // The pressed state is added first because StateListDrawable picks the first matching
        // state set, and the empty set matches every state.
        drawable.addState(
                new int[] {android.R.attr.state_pressed}, roundedRect(theme.keyPressed));
        drawable.addState(new int[] {}, roundedRect(theme.keyBackground));
        return drawable;
    }

    private GradientDrawable roundedRect(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dp(18));
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Steps back to the entry phase when the entry allows it; otherwise
     * resolves {@link Outcome#Cancelled}.
     */
    private void handleBack() {
        // Ignored while a submit is pending, so the user cannot leave before the sink answers, and
        // ignored after finish.
        if (submitting || finished) return;
        switch (entry.back()) {
            // Stepping back from confirmation also drops the mismatch count, so the user gets
            // MAX_MISMATCHES fresh tries.
            case ToEnterPhase:
                // Re-entry starts clean.
                mismatches = 0;
                hint.setText("");
                render();
                break;
            default:
                finish(Outcome.Cancelled, null);
                break;
        }
    }

    private void advance() {
        // Runs after each digit; results other than the three handled below leave the screen as
        // the digit key drew it.
        switch (entry.evaluate()) {
            case AwaitingConfirmation:
                render();
                break;
            case Confirmed:
                char[] pin = entry.confirmedPin();
                if (mode == Mode.Provision) {
                    DevicePinPolicy.Verdict verdict = DevicePinPolicy.evaluate(pin);
                    if (verdict != DevicePinPolicy.Verdict.Acceptable) {
                        // The rejected PIN is wiped here and never reaches the callback; the entry
                        // goes back to its first phase and the mismatch count is unchanged.
                        Arrays.fill(pin, '\0');
                        entry.resetToEnter();
                        // A too-simple PIN is not a mismatch; re-prompt without counting it.
                        hint.setText("Такой код слишком простой. Выберите другой.");
                        render();
                        return;
                    }
                }
                // Only Login with a submitter hands the PIN off. Verify, Provision and Login
                // without a submitter return it through the callback.
                if (mode == Mode.Login && submitter != null) {
                    submitAttempt(pin);
                    return;
                }
                finish(Outcome.Confirmed, pin);
                break;
            case Mismatch:
                // With MAX_MISMATCHES = 3, the first and second mismatches re-prompt with the
                // hint, and the third makes the count 3 and resolves Mismatch. The entry is reset
                // before the check in every case.
                mismatches++;
                entry.resetToEnter();
                if (mismatches >= MAX_MISMATCHES) {
                    finish(Outcome.Mismatch, null);
                    return;
                }
                hint.setText("Коды не совпали. Введите заново.");
                render();
                break;
            default:
                break;
        }
    }

    private void submitAttempt(char[] pin) {
        // The flag is set and the controls dimmed before submit is called, so a sink that answers
        // at once still finds the busy state in place for it to undo.
        submitting = true;
        renderBusy();
        submitter.submit(
                pin,
                new AttemptSink() {
                    @Override
                    public void success() {
                        // The submitter holds the PIN, so Confirmed is reported with a null PIN.
                        activity.runOnUiThread(
                                () -> finish(Outcome.Confirmed, null));
                    }

                    @Override
                    public void wrongPin() {
                        activity.runOnUiThread(
                                () -> {
                                    // The busy flag is cleared and the entry reset before the
                                    // controls are re-enabled and the empty dots are redrawn.
                                    submitting = false;
                                    entry.resetToEnter();
                                    hint.setText("Неверный код. Попробуйте ещё раз.");
                                    renderIdle();
                                    render();
                                });
                    }

                    @Override
                    public void terminal(String message) {
                        activity.runOnUiThread(
                                () -> {
                                    submitting = false;
                                    finish(Outcome.Cancelled, null);
                                });
                    }
                });
    }

    /**
     * Disables every control and dims it to 40% opacity: all twelve keypad cells, the three links
     * and the back button. renderIdle restores each of these to enabled and full opacity.
     */
    private void renderBusy() {
        progress.setVisibility(View.VISIBLE);
        setKeypadEnabled(false);
        fallback.setEnabled(false);
        fallback.setAlpha(0.4f);
        switchAccount.setEnabled(false);
        switchAccount.setAlpha(0.4f);
        recovery.setEnabled(false);
        recovery.setAlpha(0.4f);
        back.setEnabled(false);
        back.setAlpha(0.4f);
    }

    private void renderIdle() {
        progress.setVisibility(View.INVISIBLE);
        setKeypadEnabled(true);
        fallback.setEnabled(true);
        fallback.setAlpha(1f);
        switchAccount.setEnabled(true);
        switchAccount.setAlpha(1f);
        recovery.setEnabled(true);
        recovery.setAlpha(1f);
        back.setEnabled(true);
        back.setAlpha(1f);
    }

    private void setKeypadEnabled(boolean enabled) {
        // Covers the spacer too, so it fades along with the keys.
        for (int i = 0; i < keypad.getChildCount(); i++) {
            View child = keypad.getChildAt(i);
            child.setEnabled(enabled);
            child.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    private void render() {
        // After finish the views belong to a dismissed dialog, so nothing is redrawn.
        if (finished) return;
        title.setText(
                mode == Mode.Provision
                        ? (entry.phase() == DevicePinEntry.Phase.Enter
                                ? "Придумайте код"
                                : "Повторите код")
                        : "Введите код");
        // Example: with two digits filled and four dots, dots 0 and 1 get dotFilled and dots 2 and
        // 3 get dotEmpty. Every render gives each dot a new drawable.
        int filled = entry.filled();
        for (int i = 0; i < dotsRow.getChildCount(); i++) {
            View dot = dotsRow.getChildAt(i);
            int color = i < filled ? theme.dotFilled : theme.dotEmpty;
            dot.setBackground(dot(color));
        }
    }

    private GradientDrawable dot(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private void finish(Outcome outcome, char[] pin) {
        // The first outcome wins; any later path, such as a late sink call, returns here.
        if (finished) return;
        finished = true;
        // The entry is cleared before the callback runs; the callback still receives the pin
        // argument passed to finish.
        entry.clear();
        if (dialog != null && dialog.isShowing()) {
            // No extra onCancel fires once the code path owns the outcome.
            dialog.setOnCancelListener(null);
            dialog.dismiss();
        }
        // Runs after dismissal, so the callback sees the dialog already closed.
        callback.onResult(outcome, pin);
    }

    private int dp(int value) {
        // Example: 14 dp at density 1.5 gives round(21.0) = 21 px; 18 dp at 1.75 gives round(31.5)
        // = 32 px.
        return Math.round(
                value * activity.getResources().getDisplayMetrics().density);
    }

    static int minimumTouchTargetDp() {
        return 44;
    }

    static int keyHeightDp() {
        return 72;
    }

    /**
     * Minimum height of the three links under the keypad.
     */
    static int fallbackMinHeightDp() {
        return 48;
    }
}
