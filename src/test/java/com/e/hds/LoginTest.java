/*
 * Exercises the sign-in part of the order screen. The first test checks the phone-number checks
 * before a code is requested, the alert for an unregistered number, a successful send and the
 * button's seconds countdown. The second checks the code field: an empty code, a short code, a
 * wrong code and then the right one. A successful login swaps the login layout for the order
 * frame, sets the shop name as title and shows the account menu item. The re-login menu item then
 * clears the session and swaps everything back.
 */
package com.e.hds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import app.settings.AppSettings;

public class LoginTest extends AppTestBase {
    @Test
    public void requestCode() {
        ItemListActivity activity = startApp();
        EditText tel = activity.findViewById(R.id.login_tel);
        Button vc = activity.findViewById(R.id.login_btn_vc);
        vc.performClick();
        assertToast("手机号不能为空");
        // Seven digits is too short for a phone number, so the invalid-number toast shows instead
        // of a request.
        tel.setText("1380000");
        vc.performClick();
        assertToast("无效手机号");
        tel.setText("13700000000");
        vc.performClick();
        waitFor("not-registered alert", () -> dialog() != null && dialogTitle().startsWith("13700000000 尚未登记"));
        tel.setText(TEL);
        vc.performClick();
        waitForToast("发送成功");
        waitFor("countdown", () -> vc.getText().toString().matches("\\d+秒"));
        // Stops the countdown started by the successful send, so it does not keep ticking after
        // the test.
        activity.stopCountdown();
    }

    @Test
    public void logInAndRelogin() {
        ItemListActivity activity = startApp();
        ((EditText) activity.findViewById(R.id.login_tel)).setText(TEL);
        EditText code = activity.findViewById(R.id.login_vc);
        View login = activity.findViewById(R.id.login_btn);
        login.performClick();
        assertToast("验证码不能为空");
        code.setText("12");
        login.performClick();
        assertToast("验证码长度不足");
        activity.findViewById(R.id.login_btn_vc).performClick();
        waitForToast("发送成功");
        // Picks a code sure to differ from the one the server just issued: "111111" when the
        // issued code is "000000", otherwise "000000", so the login is refused.
        code.setText(server.lastCode(TEL).equals("000000") ? "111111" : "000000");
        login.performClick();
        waitForToast("登录失败");

        code.setText(server.lastCode(TEL));
        login.performClick();
        waitForToast("登录成功");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_login).getVisibility());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        waitFor("shop name title", () -> "示例便利店".equals(String.valueOf(toolbar.getTitle())));
        Menu menu = toolbar.getMenu();
        assertTrue(menu.findItem(R.id.menu_account).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_login);
        confirm("确定重新登录吗？");
        // Runs the work posted by the confirmed dialog before the session and layouts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppSettings.hasSession());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayout).getVisibility());
        assertFalse(menu.findItem(R.id.menu_account).isVisible());
    }
}
