/*
 * Records a new gesture in two passes, draw then confirm, driven by the PatternStage state
 * machine. Each detected pattern is routed by the current stage. The first valid one is copied
 * into pattern, and later ones must equal it. setStage updates message, input state and display
 * for each stage, jumps straight from DrawValid to Confirm, and on ConfirmCorrect lets
 * FinishHandler save the gesture a second later. Stage and pattern survive recreation through the
 * saved instance state.
 */
package com.pelnezo.ivms8700.gesture;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.util.AppConstants;
import com.pelnezo.ivms8700.util.PatternCodec;
import com.pelnezo.ivms8700.util.PatternLockUtils;
import com.pelnezo.ivms8700.util.PrefsUtil;
import com.pelnezo.ivms8700.widget.AccessibilityUtils;
import com.pelnezo.ivms8700.widget.PatternView;
import com.pelnezo.ivms8700.widget.PatternView.Cell;
import com.pelnezo.ivms8700.widget.PatternView.DisplayMode;
import com.pelnezo.ivms8700.widget.PatternView.PatternListener;

import java.util.ArrayList;
import java.util.List;

public class SetPatternActivity extends BasePatternActivity implements View.OnClickListener, PatternListener {

    /**
     * Each stage pairs a message resource with whether the pattern view accepts input. The ordinal
     * is what gets saved and restored, and onCreate treats every ordinal from Confirm upward as
     * the confirming pass, so the declaration order must stay as it is.
     */
    private enum PatternStage {
        Draw(R.string.pl_draw_pattern, true),
        DrawTooShort(R.string.pl_pattern_too_short, true),
        DrawValid(R.string.pl_pattern_recorded, false),
        Confirm(R.string.pl_confirm_pattern, true),
        ConfirmWrong(R.string.change_pswd_new_pswd_not_same, true),
        ConfirmCorrect(R.string.pl_pattern_success, false);

        public final int titleRes;
        public final boolean inputEnabled;

        PatternStage(int titleRes, boolean inputEnabled) {
            this.titleRes = titleRes;
            this.inputEnabled = inputEnabled;
        }

    }

    /**
     * Current stage; it changes only through setStage, apart from the reset after a too-short
     * pattern in onPatternDetected.
     */
    private PatternStage stage;

    /**
     * The first valid pattern, copied into a new list; it stays null until one is drawn and is
     * what the confirm pass compares against.
     */
    private List<Cell> pattern;

    private View operationView;

    private View nextButton;

    /**
     * True during the confirm pass. It chooses the prompt in onPatternCorrect and the stage
     * restored after a too-short pattern.
     */
    private boolean isConfirming = false;

    private FinishHandler finishHandler = new FinishHandler();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The stage is saved by ordinal. The pattern is saved only once drawn, as a Base64 string
        // from PatternCodec.
        outState.putInt("stage", stage.ordinal());
        if (null != pattern) {
            outState.putString("pattern", PatternCodec.patternToBase64(pattern));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title button, revealed after a mismatch, restarts from the first pass: it hides
            // itself, leaves confirming mode and returns to Draw.
            case R.id.title_txt_right:
                nextButton.setVisibility(View.GONE);
                isConfirming = false;
                setStage(PatternStage.Draw);
                messageView.setText(R.string.pl_draw_pattern);
                messageView.setTextColor(getResources().getColor(R.color.black));
                break;
            default:
                break;
        }
    }

    @Override
    public void onPatternCorrect() {
        cancelClearPattern();
        patternView.setDisplayMode(DisplayMode.Correct);
        if (isConfirming) {
            messageView.setText(R.string.pl_confirm_pattern);
        } else {
            messageView.setText(R.string.pl_draw_pattern);
        }
        messageView.setTextColor(getResources().getColor(android.R.color.black));
    }

    @Override
    public void onPatternStart(List<Cell> list) {
    }

    @Override
    public void onPatternDetected(List<Cell> list) {
        // Example: three cells while confirming show the too-short error, and the stage returns to
        // Confirm so the next pattern is compared again.
        if (list.size() < 4) {
            setStage(PatternStage.DrawTooShort);
            // Stay in the current step so the next pattern is handled as before
            stage = isConfirming ? PatternStage.Confirm : PatternStage.Draw;
        } else {
            switch (stage) {
                case Draw:
                    if (!isConfirming) {
                        pattern = new ArrayList<Cell>(list);
                    }
                    setStage(PatternStage.DrawValid);
                    break;
                case Confirm:
                case ConfirmWrong:
                    // Compared element by element, in order, with Cell.equals. A mismatch reveals
                    // the restart button, and ConfirmWrong still accepts further tries.
                    if (list.equals(pattern)) {
                        setStage(PatternStage.ConfirmCorrect);
                    } else {
                        setStage(PatternStage.ConfirmWrong);
                        nextButton.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPatternCancelled() {
        cancelClearPattern();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initTitleBar();
        mTitle.setText(R.string.set_pattern_title);
        messageView.setText(R.string.pl_draw_pattern);
        patternView.setInStealthMode(isStealthMode());
        patternView.setOnPatternListener(this);

        if (savedInstanceState == null) {
            // A fresh start begins in the first pass.
            setStage(PatternStage.Draw);
        } else {
            final String patternString = savedInstanceState.getString("pattern");
            if (null != patternString) {
                pattern = PatternCodec.base64ToPattern(patternString);
            }
            // Ordinal 3 or more (Confirm, ConfirmWrong, ConfirmCorrect) means the confirm pass was
            // under way. Restoring ConfirmCorrect schedules the finish again.
            isConfirming = savedInstanceState.getInt("stage") >= PatternStage.Confirm.ordinal();
            setStage(PatternStage.values()[savedInstanceState.getInt("stage")]);
        }
    }

    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        operationView = findViewById(R.id.title_operation);
        operationView.setVisibility(View.VISIBLE);
        findViewById(R.id.title_ic_right).setVisibility(View.GONE);
        // This text button in the title bar is the restart button handled in onClick.
        nextButton = findViewById(R.id.title_txt_right);
        nextButton.setOnClickListener(this);
    }

    protected boolean isStealthMode() {
        return !PrefsUtil.getBoolean("pref_key_pattern_visible", AppConstants.trueFlag, this);
    }

    protected void saveLockPattern(List<PatternView.Cell> pattern) {
        PatternLockUtils.saveGesture(pattern);
    }

    private void setStage(PatternStage stage) {
        final PatternStage previousStage = this.stage;
        this.stage = stage;

        if (stage == PatternStage.DrawTooShort) {
            // The too-short message takes the minimum length 4 as its format argument.
            messageView.setText(getString(this.stage.titleRes, 4));
            messageView.setTextColor(getResources().getColor(R.color.gesture_password_color_error));
        } else {
            messageView.setText(this.stage.titleRes);
        }

        // Input is disabled only for DrawValid and ConfirmCorrect.
        patternView.setInputEnabled(this.stage.inputEnabled);

        switch (stage) {
            case Draw:
                patternView.clear();
                break;
            case Confirm:
                patternView.clear();

                break;
            case ConfirmWrong:
                messageView.setTextColor(getResources().getColor(R.color.gesture_password_color_error));
                patternView.setDisplayMode(DisplayMode.Wrong);
                scheduleClearPattern();
                break;
            case DrawTooShort:
                patternView.setDisplayMode(DisplayMode.Wrong);
                scheduleClearPattern();
                break;
            case DrawValid:
                // DrawValid is transient: it recurses straight into Confirm, and isConfirming is
                // set only after that call returns.
                setStage(PatternStage.Confirm);
                isConfirming = true;
                break;
            case ConfirmCorrect:
                // The success message stays for one second before FinishHandler saves the gesture
                // and closes the screen.
                finishHandler.sendEmptyMessageDelayed(1, 1000);
                break;
            default:
                break;
        }

        // The message is announced for accessibility only when the stage actually changes.
        if (previousStage != this.stage) {
            AccessibilityUtils.announceText(messageView, messageView.getText());
        }
    }

    @SuppressLint("HandlerLeak")
    private class FinishHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Both lock flags are cleared, the first-pass pattern is saved, RESULT_OK is set
                // and the screen closes.
                PatternLockUtils.lockRequested = false;
                PatternLockUtils.checkPending = false;
                saveLockPattern(pattern);
                setResult(RESULT_OK);
                finish();
            }
        }
    }

}
