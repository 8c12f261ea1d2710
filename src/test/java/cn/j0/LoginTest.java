/*
 * Exercises login from a fresh start: each test starts the server, opens the splash with no user
 * remembered and builds the login screen from the intent it starts. Success is judged by the user
 * id saved under kUserMd5Key and by the main screen starting; failure by a toast or by the message
 * in the progress HUD, with nothing saved.
 */
package cn.j0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.j0.androidhud.ZProgressHUD;
import cn.j0.util.SDCard;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in and partner log in, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity login;

    @Before
    public void openLogin() {
        Wait.startServer();
        // No user is remembered here, so the splash's next intent leads to login.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        login = (LoginActivity) Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity())
                .setup().get();
    }

    private void type(String name, String password) {
        ((EditText) login.findViewById(R.id.etUsername)).setText(name);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
    }

    private String hudMessage(Activity activity) {
        return ((TextView) ZProgressHUD.getInstance(activity).findViewById(R.id.textview_message)).getText().toString();
    }

    private String remembered() {
        // An empty result means no user was saved.
        return login.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("kUserMd5Key", "");
    }

    @Test
    public void cloudAccountLogsInWithEnterAndOpensMain() throws Exception {
        ((RadioGroup) login.findViewById(R.id.userTab)).check(R.id.mieduuser);
        type("cloudteacher", "654321");
        // Enter on the password field submits the form like the login button.
        login.findViewById(R.id.etPassword).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Wait.until(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("u1002", remembered());
        // The login also writes the subject list as JSON to this file under TShow.
        String subjects = FileUtils.readFileToString(new File(SDCard.getInstance(login).path() + "/TShow/user.catetory"), "utf-8");
        assertTrue(subjects.contains("\"subjectName\":\"物理\""));
    }

    @Test
    public void emptyFieldAsksWithoutRequestAndWrongPasswordShowsServerMessage() {
        type("", "123456");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        // No dialog was shown, so the empty name was caught before any request.
        assertNull(ShadowDialog.getLatestDialog());

        // A wrong password: the server's message shows in the HUD.
        type("teacher", "bad");
        login.findViewById(R.id.btnLogin).performClick();
        Wait.until(() -> "用户名或密码错误".equals(hudMessage(login)));
        assertEquals("", remembered());
    }

    @Test
    public void requestThatGetsNoAnswerOrAnErrorPageShowsBusyInHud() throws Exception {
        // Nothing listens on the portal's host: the request fails without a body.
        schoolserver.SchoolServer.stop();
        // Held outside the try so that finally can stop it.
        HttpServer proxy = null;
        try {
            type("teacher", "123456");
            login.findViewById(R.id.btnLogin).performClick();
            Wait.until(() -> "服务繁忙,请稍后再试!".equals(hudMessage(login)));
            // The failure image appears with the busy message.
            assertEquals(View.VISIBLE, ZProgressHUD.getInstance(login).findViewById(R.id.imageview_failure).getVisibility());

            // A proxy in front of the portal answers with an error page in plain text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Clearing the message makes the next wait pass only on a fresh one, not on the text
            // left from the first attempt.
            ZProgressHUD.getInstance(login).setMessage("");
            // Answers every path on port 80 with status 502 and a plain-text body; a body that is
            // not the expected data also gives the busy message.
            proxy = HttpServer.create(new InetSocketAddress(80), 0);
            proxy.createContext("/", exchange -> {
                exchange.sendResponseHeaders(502, 0);
                exchange.getResponseBody().write("Bad Gateway".getBytes(StandardCharsets.UTF_8));
                exchange.close();
            });
            proxy.start();
            login.findViewById(R.id.btnLogin).performClick();
            Wait.until(() -> "服务繁忙,请稍后再试!".equals(hudMessage(login)));
        } finally {
            if (proxy != null) {
                proxy.stop(0);
            }
            // Starts the server again whether or not the checks passed.
            Wait.startServer();
        }
        assertEquals("", remembered());
    }

    @Test
    public void partnerPageCallbackSignsInAndFailureShowsDecodedMessage() throws Exception {
        login.findViewById(R.id.partnerLogin).performClick();
        Intent partnerIntent = shadowOf(login).getNextStartedActivity();
        PartnerLoginActivity partner = Robolectric.buildActivity(PartnerLoginActivity.class, partnerIntent).setup().get();
        WebView web = (WebView) partner.findViewById(R.id.webView);
        // Opening the partner screen loads the portal's partner login page.
        assertEquals("http://www.school-portal.example/api2/partner/login", shadowOf(web).getLastLoadedUrl());

        // A callback URL holds a status and, after the comma, a percent-encoded message; a non-200
        // status shows the decoded message in the HUD.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "logincallback:401,%E8%B4%A6%E5%8F%B7%E5%B7%B2%E5%81%9C%E7%94%A8");
        assertEquals("账号已停用", hudMessage(partner));

        // The page's own part: sign in on it, then answer getJsonData() as android.onData.
        HttpURLConnection page = (HttpURLConnection) new URL("http://www.school-portal.example/api2/partner/login").openConnection();
        // Posting the credentials signs in on the server and returns the page whose script holds
        // the user data.
        page.setDoOutput(true);
        page.getOutputStream().write("username=teacher&password=123456".getBytes(StandardCharsets.UTF_8));
        String html;
        try (InputStream in = page.getInputStream()) {
            html = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "logincallback:200,OK");
        // A 200 callback makes the view run the page's getJsonData() and pass its result to
        // android.onData.
        assertEquals("javascript:android.onData(getJsonData());", shadowOf(web).getLastLoadedUrl());
        // Takes what the script returns, from just after "return " (7 characters) up to ";}":
        // "function getJsonData(){return {...};}" gives "{...}".
        String json = html.substring(html.indexOf("return ") + 7, html.indexOf(";}"));
        // JSONTokener parses the literal and toString re-serialises it as a JSON string for
        // onData.
        partner.onData(new org.json.JSONTokener(json).nextValue().toString());

        assertTrue(partner.isFinishing());
        // Handing the partner screen's result back makes login save the user and open main.
        shadowOf(login).receiveResult(partnerIntent, shadowOf(partner).getResultCode(), shadowOf(partner).getResultIntent());
        assertEquals("u1001", remembered());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
