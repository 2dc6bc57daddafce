/*
 * Drives the account screens under Robolectric and checks both the UI and the records kept by the
 * server object that the tests share. Static helpers fill TextInputLayouts by id, read their
 * errors, answer dialogs and reach the Me tab's list. loginScreen and registerScreen clear the
 * stored user and walk from the main tabs to the screen under test. Each test types and clicks,
 * waits for asynchronous replies with waitFor and later, and asserts on toasts, field errors,
 * finishing activities, WRUserInfo.selfInfo and the server's stored user fields, such as password
 * hashes.
 */
package com.obroria.health;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obroria.common.Validator;
import com.obroria.health.activities.BindActivity;
import com.obroria.health.activities.GetPasswordActivity;
import com.obroria.health.activities.LoginActivity;
import com.obroria.health.activities.MainTabActivity;
import com.obroria.health.activities.RegisterActivity;
import com.obroria.health.bean.WRUserInfo;

import org.junit.Test;
import org.xutils.common.util.MD5;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** The account jobs (register, log in, reset password, bind, log out) from their screens. */
public class AccountTest extends AppTest {
    /**
     * Button ids of the SweetAlert dialogs, passed to answer for those dialogs; platform
     * AlertDialogs use android.R.id.button1 instead.
     */
    static final int CONFIRM = cn.pedant.SweetAlert.R.id.confirm_button, CANCEL = cn.pedant.SweetAlert.R.id.cancel_button;
    /**
     * Ids of the TextInputLayout wrappers that fill and error look up; AGAIN is the
     * repeat-password field.
     */
    static final int PHONE = R.id.phoneEditorWrapper, CODE = R.id.codeEditorWrapper, MAIL = R.id.emailEditorWrapper,
            ACCOUNT = R.id.accountEditorWrapper, PASSWORD = R.id.passwordEditorWrapper, AGAIN = R.id.validatePasswordEditorWrapper;

    /** Types into the text fields of TextInputLayouts: id, text, id, text... */
    static void fill(View root, Object... pairs) {
        // pairs must have even length, with Integer ids at even indexes and Strings after them;
        // otherwise a cast or index exception fails the test.
        for (int i = 0; i < pairs.length; i += 2) {
            ((TextInputLayout) root.findViewById((Integer) pairs[i])).getEditText().setText((String) pairs[i + 1]);
        }
    }

    static String error(View root, int wrapper) {
        CharSequence error = ((TextInputLayout) root.findViewById(wrapper)).getError();
        // null means no error is shown; the login test expects a single space, which marks a field
        // as wrong without any message text.
        return error == null ? null : error.toString();
    }

    /** Waits for a dialog showing text, then presses its button. */
    static void answer(String text, int button) {
        // Waiting first makes sure the press hits the dialog that shows the text and not an
        // earlier or missing one; later(20) after the press lets the click's effects run before
        // the next step.
        waitFor(text, () -> shows(dialog(), text));
        dialog().findViewById(button).performClick();
        later(20);
    }

    /** Waits for a dialog with a text field, types into it and confirms. */
    static void answerInput(String text) {
        // The condition requires a showing dialog that holds an EditText, so it waits for the
        // input dialog itself and not just any dialog.
        waitFor("input dialog", () -> dialog() != null && dialog().isShowing() && !views(dialog().getWindow().getDecorView(), EditText.class).isEmpty());
        views(dialog().getWindow().getDecorView(), EditText.class).get(0).setText(text);
        // button1 is the positive button of a platform AlertDialog.
        dialog().findViewById(android.R.id.button1).performClick();
        later(20);
    }

    static ListView meList(MainTabActivity main) {
        // Index 3 is the Me tab; its list is a StickyListHeadersListView, and getWrappedList gives
        // the plain ListView whose children are the rows.
        View me = tab(main, 3);
        later(20);
        return ((StickyListHeadersListView) me.findViewById(R.id.list_view)).getWrappedList();
    }

    /** Logged out, the main tabs, then the login screen that the Me tab's header opens. */
    View loginScreen() {
        WRUserInfo.clear(app);
        // With the user cleared, the text view in row 0 of the Me list is the way into the login
        // screen.
        meList(launch()).getChildAt(0).findViewById(R.id.text_view).performClick();
        return content(next(LoginActivity.class));
    }

    RegisterActivity registerScreen() {
        click(loginScreen(), R.id.btn_register);
        return next(RegisterActivity.class);
    }

    static View row(BindActivity bind, int index) {
        // getChildAt counts laid-out children, so an index matches an adapter row only while every
        // row fits on screen.
        return ((RecyclerView) bind.findViewById(R.id.recycler_view)).getChildAt(index);
    }

    static boolean set(String value) {
        return value != null && !value.isEmpty();
    }

    @Test
    public void registerByPhoneWithSmsCodeAndInviteCodeLogsInToTheMainTabs() {
        RegisterActivity register = registerScreen();
        View r = content(register);
        fill(r, PHONE, "13900000801");
        click(r, R.id.text_view_code);
        // Requesting a code starts a countdown on the button: the checks below expect it disabled
        // and showing 59s after one second, then back to its label and enabled after a further
        // minute.
        waitFor("sms code", () -> "验证码已发送".equals(getTextOfLatestToast()));
        TextView codeButton = (TextView) r.findViewById(R.id.text_view_code);
        assertFalse(codeButton.isEnabled());
        later(1000);
        assertEquals("59s", codeButton.getText().toString());
        // The real code is read back from server, so the server's own check is exercised rather
        // than a fixed value.
        fill(r, CODE, server.smsCode("13900000801", "reg"), PASSWORD, "secret8", AGAIN, "secret8");
        click(r, R.id.text_view_invite);
        ViewGroup pins = (ViewGroup) r.findViewById(R.id.code_input_view);
        // Six pin cells with one letter each make up the invite code, which the server must store
        // as ABCDEF.
        for (int i = 0; i < 6; i++) {
            ((TextView) pins.getChildAt(i)).setText("" + (char) ('A' + i));
        }
        click(r, R.id.cb_agree);
        click(r, R.id.btn_ok);
        next(MainTabActivity.class);
        assertTrue(register.isFinishing());
        assertEquals("13900000801", WRUserInfo.selfInfo().phone);
        assertEquals("ABCDEF", server.user("13900000801").get("inviteCode").getAsString());
        // The server stores the MD5 hex of the password, not the password itself.
        assertEquals(MD5.md5("secret8"), server.user("13900000801").get("password").getAsString());
        later(60000);
        assertEquals("获取验证码", codeButton.getText().toString());
        assertTrue(codeButton.isEnabled());
    }

    @Test
    public void registerByEmailShowsTheSuccessAlert() {
        RegisterActivity register = registerScreen();
        View r = content(register);
        ((ViewGroup) r.findViewById(R.id.segment_control)).getChildAt(1).performClick();
        fill(r, MAIL, "u801@example.com", PASSWORD, "secret8", AGAIN, "secret8");
        click(r, R.id.cb_agree);
        click(r, R.id.btn_ok);
        answer("注册成功", android.R.id.button1);
        assertTrue(register.isFinishing());
        assertEquals(MD5.md5("secret8"), server.user("u801@example.com").get("password").getAsString());
        // Email sign-up ends with an alert and leaves the user logged out, unlike the phone path.
        assertFalse(WRUserInfo.selfInfo().isLogged());
    }

    @Test
    public void registerChecksFieldsAgreementInviteCodeAndTheServersCode() {
        RegisterActivity register = registerScreen();
        View r = content(register);
        click(r, R.id.text_view_code);
        // Asking for a code while the phone field is empty sets an error on that field.
        assertEquals("请输入正确的手机号", error(r, PHONE));
        fill(r, PHONE, "13900000807", CODE, "12345", PASSWORD, "abc");
        // Errors appear as the text changes, before any submit: five digits break the six-digit
        // code rule, and three letters break the 4 to 16 length rule.
        assertEquals("请输入6位验证码", error(r, CODE));
        assertEquals("密码为4-16位", error(r, PASSWORD));
        fill(r, CODE, "123456", PASSWORD, "secret8", AGAIN, "secret8");
        click(r, R.id.btn_ok);
        // The order of checks seen here: the agreement first, then an incomplete invite code, then
        // the server's verdict on the SMS code.
        assertEquals("请先阅读并同意用户协议", getTextOfLatestToast());
        click(r, R.id.cb_agree);
        click(r, R.id.text_view_invite);
        TextView pin = (TextView) ((ViewGroup) r.findViewById(R.id.code_input_view)).getChildAt(0);
        pin.setText("A");
        click(r, R.id.btn_ok);
        assertEquals("邀请码为6位", getTextOfLatestToast());
        // An empty invite code passes the local check; only a partial one is refused.
        pin.setText("");
        click(r, R.id.btn_ok);
        // The code 123456 was never issued, so the server refuses it and no user is created.
        answer("验证码错误", CANCEL);
        assertNull(server.user("13900000807"));
        assertFalse(register.isFinishing());
    }

    @Test
    public void validatorRulesForPhoneEmailSmsCodeAndPassword() {
        assertTrue(Validator.validatePhone("13900000899"));
        // Each bad case must fail: null, empty, a wrong first digit, 10 digits, 12 digits and a
        // letter.
        for (String phone : new String[]{null, "", "23900000899", "1390000089", "139000008990", "1390000089a"}) {
            assertFalse(phone, Validator.validatePhone(phone));
        }
        assertTrue(Validator.validateEmail("u.899@mail.example.com"));
        for (String email : new String[]{null, "u899", "u899@", "u 899@example.com"}) {
            assertFalse(email, Validator.validateEmail(email));
        }
        // Boundaries: passwords of 4 and 16 letters pass and 17 fail, and a seven-digit SMS code
        // fails.
        assertTrue(Validator.validateSmsCode("123456") && Validator.validatePassword("abcd") && Validator.validatePassword("abcdefghijklmnop"));
        assertFalse(Validator.validateSmsCode("1234567") || Validator.validateSmsCode(null));
        assertFalse(Validator.validatePassword("abcdefghijklmnopq") || Validator.validatePassword(null));
    }

    @Test
    public void loginWithPasswordAsForcedReloginThenByEmail() {
        server.addUser("13900000802", "secret8");
        WRUserInfo.clear(app);
        // A stored user whose uuid the server does not know makes launch ask for a fresh login.
        app.getSharedPreferences("self", 0).edit().putString("userInfo", "{\"uuid\":\"gone\"}").commit();
        launch();
        answer("重新登录", CONFIRM);
        LoginActivity login = next(LoginActivity.class);
        View r = content(login);
        click(r, R.id.login_now);
        fill(r, ACCOUNT, "13900000802", PASSWORD, "wrong8");
        click(r, R.id.ok);
        waitFor("refusal", () -> "密码错误".equals(getTextOfLatestToast()));
        // After a refusal the OK button is enabled again, so a second try is possible.
        assertTrue(r.findViewById(R.id.ok).isEnabled());
        fill(r, PASSWORD, "secret8");
        click(r, R.id.ok);
        next(MainTabActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(server.user("13900000802").get("uuid").getAsString(), WRUserInfo.selfInfo().getUserId());
        // Clearing phone in memory and then restoring it shows that the login saved the user to
        // preferences.
        WRUserInfo.selfInfo().phone = null;
        WRUserInfo.restore(app);
        assertEquals("13900000802", WRUserInfo.selfInfo().phone);

        server.addUser("u802@example.com", "secret8");
        LoginActivity again = open(LoginActivity.class, null);
        r = content(again);
        // A new login screen fills in the last account used.
        assertEquals("13900000802", ((TextInputLayout) r.findViewById(ACCOUNT)).getEditText().getText().toString());
        fill(r, ACCOUNT, "u802");
        click(r, R.id.ok);
        // An account that is neither a phone number nor an email is refused locally with a blank
        // error, and so is an empty password.
        assertEquals(" ", error(r, ACCOUNT));
        fill(r, ACCOUNT, "u802@example.com", PASSWORD, "");
        click(r, R.id.ok);
        assertEquals(" ", error(r, PASSWORD));
        fill(r, PASSWORD, "secret8");
        click(r, R.id.ok);
        waitFor("email login", () -> again.isFinishing());
        assertEquals("u802@example.com", WRUserInfo.selfInfo().email);
    }

    @Test
    public void loginWithWechatAndQq() {
        click(loginScreen(), R.id.wechat);
        waitFor("wechat login", () -> WRUserInfo.selfInfo().isLogged());
        // The WeChat id the app keeps must equal the one the server holds for the same user id;
        // the QQ check below follows the same pattern.
        assertEquals(WRUserInfo.selfInfo().wechat, server.user(WRUserInfo.selfInfo().getUserId()).get("wechat").getAsString());

        click(loginScreen(), R.id.qq);
        waitFor("qq login", () -> WRUserInfo.selfInfo().isLogged());
        assertEquals(WRUserInfo.selfInfo().qq, server.user(WRUserInfo.selfInfo().getUserId()).get("qq").getAsString());
    }

    @Test
    public void resetPasswordByPhoneAndByEmail() {
        server.addUser("13900000803", "secret8");
        server.addUser("u803@example.com", "secret8");
        View login = loginScreen();
        click(login, R.id.login_now);
        click(login, R.id.btn_find_password);
        GetPasswordActivity reset = next(GetPasswordActivity.class);
        View r = content(reset);
        // With ten digits the phone check fails before any code is requested.
        fill(r, PHONE, "1390000080");
        click(r, R.id.text_view_code);
        assertEquals("请输入正确的手机号", error(r, PHONE));
        fill(r, PHONE, "13900000803");
        click(r, R.id.text_view_code);
        // The reset code is looked up under the purpose key that reset uses, which differs from
        // the one for registration.
        waitFor("sms code", () -> server.smsCode("13900000803", "pwd") != null);
        fill(r, CODE, server.smsCode("13900000803", "pwd"), PASSWORD, "newpass8", AGAIN, "newpass9");
        click(r, R.id.btn_ok);
        // Mismatched passwords put the error on the repeat field rather than the first password
        // field.
        assertEquals("两次输入的密码不一致", error(r, AGAIN));
        fill(r, AGAIN, "newpass8");
        click(r, R.id.btn_ok);
        answer("密码重置成功", android.R.id.button1);
        assertTrue(reset.isFinishing());
        assertEquals(MD5.md5("newpass8"), server.user("13900000803").get("password").getAsString());

        // The login screen view is still in use after the first reset activity finishes, so the
        // second reset starts from it.
        click(login, R.id.btn_find_password);
        GetPasswordActivity byEmail = next(GetPasswordActivity.class);
        r = content(byEmail);
        ((ViewGroup) r.findViewById(R.id.segment_control)).getChildAt(1).performClick();
        fill(r, MAIL, "u804@example.com");
        click(r, R.id.btn_ok);
        // An unknown email is refused with a dialog; cancelling it leaves the form open for
        // another try.
        answer("账号不存在", CANCEL);
        fill(r, MAIL, "u803@example.com");
        click(r, R.id.btn_ok);
        // The email reset asks for no code before it succeeds.
        answer("密码重置成功", android.R.id.button1);
        assertTrue(byEmail.isFinishing());
    }

    @Test
    public void bindPhoneWechatAndQqThenLogOff() {
        ListView me = meList(loggedIn("13900000804"));
        String id = WRUserInfo.selfInfo().getUserId();
        // Row 1 of the Me list opens the binding screen.
        me.performItemClick(me.getChildAt(1), 1, 1);
        BindActivity bind = next(BindActivity.class);
        later(20);
        // Rows 0 to 3 are phone, WeChat, QQ and log-out, as the texts checked below confirm.
        row(bind, 0).performClick();
        // Two input dialogs come in turn: first the new number, then the code the server issued
        // for binding it.
        answerInput("13900000805");
        waitFor("bind sms code", () -> server.smsCode("13900000805", "bind") != null);
        answerInput(server.smsCode("13900000805", "bind"));
        waitFor("bound phone", () -> "13900000805".equals(WRUserInfo.selfInfo().phone));
        assertEquals("13900000805", server.user(id).get("phone").getAsString());

        row(bind, 1).performClick();
        waitFor("bound wechat", () -> set(WRUserInfo.selfInfo().wechat));
        assertEquals(WRUserInfo.selfInfo().wechat, server.user(id).get("wechat").getAsString());
        row(bind, 2).performClick();
        waitFor("bound qq", () -> set(WRUserInfo.selfInfo().qq));
        assertEquals(WRUserInfo.selfInfo().qq, server.user(id).get("qq").getAsString());
        later(20);
        // Once everything is bound, the phone row shows the number and the other two rows show
        // bound labels.
        assertEquals("[13900000805, 已绑定微信, 已绑定QQ, 退出登录]", texts(bind.findViewById(R.id.recycler_view)).toString());

        row(bind, 3).performClick();
        answer("确定退出登录吗？", android.R.id.button1);
        assertTrue(bind.isFinishing());
        assertFalse(WRUserInfo.selfInfo().isLogged());
        // Logging out also removes the saved userInfo from the self preferences.
        assertNull(app.getSharedPreferences("self", 0).getString("userInfo", null));
    }
}
