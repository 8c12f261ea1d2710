/*
 * Builds the directory-picker view. The constructor inflates the layout, wires the cancel button
 * and loads the chooser page for the current user's id into a WebView. The page reports its choice
 * by navigating to a selectdir: URL; the WebViewClient intercepts it, turns it into a key map and
 * passes that to the delegate. The delegate can be set after construction, since both callbacks
 * fire only on later user actions, and without a delegate they are dropped.
 */
package cn.j0.component;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.j0.R;
import cn.j0.bo.User;
import cn.j0.config.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * 上传前选择目录和权限: 网页 Config.CHOOSE_UPLOAD_DIR 列出用户的目录, 选好后跳转到
 * selectdir:dirId=..&amp;privilege=..&amp;group_share=..&amp;school_share=.., 由这里交给 delegate.
 */
public class ChooseUploadDir {

    public interface ChooseDirDelegate {
        public void didCanceled();

        public void didSelectedDirAndPrivilege(Map<String, String> data);
    }

    private static final String CALLBACK_SCHEME = "selectdir:";
    private static final String[] KEYS = {"dirId", "privilege", "group_share", "school_share"};

    private View view;
    private ChooseDirDelegate delegate;

    public ChooseUploadDir(Activity activity) {
        view = activity.getLayoutInflater().inflate(R.layout.activity_choosedir, null);
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.didCanceled();
                }
            }
        });
        WebView webView = (WebView) view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (!url.startsWith(CALLBACK_SCHEME)) {
                    return super.shouldOverrideUrlLoading(webView, url);
                }
                // Uri parses queries only for hierarchical URLs, so the callback's parameters are
                // placed after a dummy http URL. For example, selectdir:dirId=5&privilege=1 gives
                // dirId "5", privilege "1", and null for the two share keys it lacks.
                Uri params = Uri.parse("http://callback/?" + url.substring(CALLBACK_SCHEME.length()));
                Map<String, String> data = new HashMap<String, String>();
                for (String key : KEYS) {
                    data.put(key, params.getQueryParameter(key));
                }
                if (delegate != null) {
                    delegate.didSelectedDirAndPrivilege(data);
                }
                // Returning true stops the WebView from trying to load the selectdir: URL itself.
                return true;
            }
        });
        // The page URL is filled in from the shared user, so the user id must be set before this
        // view is built.
        webView.loadUrl(String.format(Config.CHOOSE_UPLOAD_DIR, User.sharedUser().getUserId()));
    }

    public View getView() {
        return view;
    }

    public void setDelegate(ChooseDirDelegate delegate) {
        this.delegate = delegate;
    }
}
