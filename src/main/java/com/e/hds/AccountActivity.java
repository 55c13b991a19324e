/*
 * Shows one month's account figure. It starts at the current month and lets the user step back
 * through earlier months, then forward again but never past the starting month. Every change of
 * month goes through refreshDisplay, which writes the year.month label, blanks the figure and
 * calls loadAccount. loadAccount sends the month key on a background thread and writes the reply
 * back on the UI thread. The selected year and month are shared by the buttons and by that reply
 * handler, which compares against them to decide whether a reply is still current.
 */
package com.e.hds;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.network.util.NetworkUtils;

import java.util.Calendar;

import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity {

    /**
     * The month being shown. The month stays in the range 1 to 12 because each button handler
     * wraps it at the ends.
     */
    public int selectedYear;
    public int selectedMonth;
    /**
     * The starting month, which is the upper bound for forward steps.
     */
    public int initialYear;
    public int initialMonth;

    public String accountFunds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        this.setTitle("账户资金");

        setupPrevButton();
        setupNextButton();

        Calendar calendar = Calendar.getInstance();
        selectedYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12.
        selectedMonth = calendar.get(Calendar.MONTH) + 1;

        initialYear = selectedYear;
        initialMonth = selectedMonth;

        refreshDisplay();
    }

    public void loadAccount() {
        // Packs year and month into one int as year times 100 plus month, so month 7 of year Y
        // becomes Y*100+7. It is captured before the thread starts so the reply can be matched to
        // the month it was asked for.
        final int cym = selectedYear * 100 + selectedMonth;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject args = new JSONObject();
                    args.put("cym", cym);
                    String resp = NetworkUtils.httpPost("https://shop-api.example/s/aph/shop/account", args.toString());
                    JSONObject data = new JSONObject(resp);
                    int co = data.getInt("co");
                    final String funds = NetworkUtils.formatCents(co);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // a reply for a month that is no longer selected is dropped
                            if (cym != selectedYear * 100 + selectedMonth) return;
                            accountFunds = funds;
                            ((TextView)findViewById(R.id.account_coed)).setText(accountFunds);
                        }
                    });
                } catch (Exception e) {
                    // On any failure, network or a missing "co", the exception is printed and the
                    // figure stays blank.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void refreshDisplay() {
        // There is no zero padding, so month 3 shows as the year followed by ".3".
        String timestr = "" + selectedYear + "." + selectedMonth;
        ((TextView)findViewById(R.id.account_dt)).setText(timestr);
        // no figure until this month's has come
        ((TextView)findViewById(R.id.account_coed)).setText("");
        loadAccount();
    }

    public void setupPrevButton() {
        findViewById(R.id.account_last_month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stepping back from month 1 gives 0, which wraps to month 12 of the previous
                // year.
                selectedMonth -= 1;
                if (selectedMonth == 0) {
                    selectedYear -= 1;
                    selectedMonth = 12;
                }
                // After any backward step the selected month is earlier than the starting one, so
                // a forward step is possible again.
                findViewById(R.id.account_next_month).setVisibility(View.VISIBLE);
                refreshDisplay();
            }
        });
    }

    public void setupNextButton() {
        findViewById(R.id.account_next_month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedMonth += 1;
                // Month 12 plus one wraps to month 1 of the next year.
                if (selectedMonth == 13) {
                    selectedYear += 1;
                    selectedMonth = 1;
                }
                // Reaching the starting month hides the forward button, so the user cannot step
                // past it.
                if (selectedYear == initialYear && selectedMonth == initialMonth) {
                    findViewById(R.id.account_next_month).setVisibility(View.INVISIBLE);
                }
                refreshDisplay();
            }
        });
    }

}
