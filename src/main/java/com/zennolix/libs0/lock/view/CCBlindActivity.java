/*
 * Passcode keypad activity with two modes, picked by a boolean intent extra. Digit buttons fill a
 * hidden digit buffer while the screen shows one asterisk per digit. The unlock button hands the
 * buffer either to unlock, which tries the key made from the code and puts the old key back if it
 * is rejected, or to choosePasscode, which needs the same code twice before it replaces the app's
 * key. In unlock mode, back moves the task away instead of revealing the screens under it.
 */
package com.zennolix.libs0.lock.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.helper.KeyManager;
import app.sync.SyncApplication;

import com.zennolix.memotto.R;
import com.zennolix.memotto.drawable.IdResources;
import com.zennolix.memotto.drawable.StringIds;

/**
 * Passcode keypad. Unlocks the app when the entered passcode gives the stored key; with
 * EXTRA_CHOOSE it asks for a new passcode twice and makes it the app's key.
 */
public class CCBlindActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Read once in onCreate and absent means false; SettingsActivity starts this screen with it
     * set to true for choosing a passcode.
     */
    public static final String EXTRA_CHOOSE = "choose";

    /**
     * Ordered so each button's index is its digit: a tap on num7 matches at index 7, and onClick
     * appends 7.
     */
    private static final int[] NUM_IDS = {
            IdResources.num0, IdResources.num1, IdResources.num2, IdResources.num3, IdResources.num4,
            IdResources.num5, IdResources.num6, IdResources.num7, IdResources.num8, IdResources.num9
    };

    private TextView messageView;
    private TextView inputView;
    /**
     * Holds the real digits; inputView only ever shows asterisks, and clearInput empties both
     * together.
     */
    private final StringBuilder input = new StringBuilder();
    private boolean choose;
    /**
     * First entry of a new passcode in choose mode; null until it is entered and again after a
     * mismatched confirmation.
     */
    private String chosen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cc_blind);
        choose = getIntent().getBooleanExtra(EXTRA_CHOOSE, false);

        messageView = (TextView) findViewById(IdResources.message);
        inputView = (TextView) findViewById(IdResources.input_password);
        for (int id : NUM_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(IdResources.unlock).setOnClickListener(this);
        // Tapping the entered digits clears them.
        inputView.setOnClickListener(this);

        messageView.setText(choose ? StringIds.cc_message_choose_password : StringIds.cc_hint_input_password);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == IdResources.unlock) {
            // The code is taken before clearing, so the buffer is empty for the next attempt
            // whatever the outcome.
            String code = input.toString();
            clearInput();
            if (choose) {
                choosePasscode(code);
            } else {
                unlock(code);
            }
            return;
        }
        if (id == IdResources.input_password) {
            clearInput();
            return;
        }
        for (int i = 0; i < NUM_IDS.length; i++) {
            if (id == NUM_IDS[i]) {
                // StringBuilder.append(int) adds the decimal digit, so "1", "2", "3" build the
                // string "123".
                input.append(i);
                inputView.append("*");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The locked screens stay covered: the whole task goes to the back instead.
        if (choose) {
            // Choose mode closes normally, and the result stays RESULT_CANCELED because only a
            // confirmed passcode sets RESULT_OK.
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    private void unlock(String code) {
        SyncApplication app = (SyncApplication) getApplication();
        KeyManager current = app.getKeyManager();
        // The candidate key is installed before the check, and createKeyManager returning non-null
        // is taken as acceptance.
        app.setKeyManager(KeyManager.fromEncodedKey(code));
        if (app.createKeyManager() != null) {
            finish();
            return;
        }
        // On rejection the previous key manager is put back, so a wrong code does not leave its
        // key installed.
        app.setKeyManager(current);
        messageView.setText(StringIds.cc_hint_input_password);
    }

    private void choosePasscode(String code) {
        if (chosen == null) {
            chosen = code;
            messageView.setText(StringIds.cc_message_confirm_password);
            return;
        }
        // Example: "1234" then "1243" resets to the first step, while "1234" twice reaches
        // changeKeyManager.
        if (!chosen.equals(code)) {
            chosen = null;
            messageView.setText(StringIds.cc_message_choose_password);
            return;
        }
        ((SyncApplication) getApplication()).changeKeyManager(KeyManager.fromEncodedKey(code));
        setResult(RESULT_OK);
        finish();
    }

    private void clearInput() {
        input.setLength(0);
        inputView.setText("");
    }
}
