/*
 * Lets the user browse document categories fetched from a server, pick either an image or one page
 * of a document, download that picture, save it as a PNG and return its path to the calling
 * activity. onCreate calls loadCategorys, which fetches the category tree for the current
 * visibility tab and then calls loadDoc("0"). loadDoc fetches the folders and docs of one
 * category, and reloadData merges them into the doc grid. Tapping a folder calls loadDoc again,
 * tapping an image downloads it, and tapping a document switches to a page grid whose taps
 * download a single page. The fields categorys, backCategoryId and docPageBasePath carry state
 * between these steps.
 */
package cn.j0;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioGroup;

import cn.j0.adapter.DocAdapter;
import cn.j0.adapter.DocPageAdapter;
import cn.j0.androidhud.ZProgressHUD;
import cn.j0.bo.Doc;
import cn.j0.bo.User;
import cn.j0.component.UI.UISegmentControl;
import cn.j0.config.Config;
import cn.j0.iboutlet.lib.IBOutlet;
import cn.j0.iboutlet.lib.IBOutletHelper;
import cn.j0.util.BitmapTools;
import cn.j0.util.SDCard;
import cn.j0.util.UI;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The grid taps, tab changes and button clicks are all handled by this activity itself through the
 * three listener interfaces it implements.
 */
public class SelectDocActivity extends FullScreenLandscapeActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {

    @IBOutlet(value = "cancelSelectDoc")
    Button cancelSelectDoc;

    @IBOutlet(value = "backToDocMode")
    Button backToDocMode;

    @IBOutlet(value = "docGridView")
    GridView docGridView;

    @IBOutlet(value = "docPageGridView")
    GridView docPageGridView;

    @IBOutlet(value = "docTab")
    UISegmentControl docTab;

    @IBOutlet(value = "backDoc")
    Button backDoc;

    /**
     * Takes 0 to 3, one per tab in docTab, and is sent as the visibility query parameter on every
     * category and doc request.
     */
    private int visibility = 0; // 默认我的文档

    /**
     * Both paths are set when a Document is tapped. The page grid reads its thumbnails from the
     * cover path, and a page tap appends "/<page>.png" to docPageBasePath.
     */
    private String docPageBasePath;         // 文档的基路径
    private String docPageCoverBasePath;    // 文档的封面基路径


    /**
     * Each request has its own client so that a new request cancels only the earlier one of the
     * same kind before it starts.
     */
    private AsyncHttpClient httpClientForCategory;
    private AsyncHttpClient httpClientForDoc;

    private int docColumnWidth;
    private int docPageColumnWidth;

    private ZProgressHUD loading;

    private JSONArray categorys;
    private JSONArray docs;
    private JSONArray folders;

    /**
     * Records that backDoc was visible when the page grid opened, so showDocView can restore it.
     * Otherwise the button would stay hidden after returning from the page view.
     */
    private boolean needReShowBackDoc;

    /**
     * Holds the category that backDoc returns to. loadDoc sets it to the parent of the category it
     * opens, or "0" when no parent is found.
     */
    private String backCategoryId = "-1"; // 返回按钮的cid

    @Override
    public void didSelectedDevice(String deviceAddress) {
        // do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_selectdoc);

        IBOutletHelper.connect(this);

        docTab.setOnCheckedChangeListener(this);

        cancelSelectDoc.setOnClickListener(this);
        backToDocMode.setOnClickListener(this);
        backDoc.setOnClickListener(this);

        // 计算列宽
        Point point = getScreenSize();
        // Fits five doc columns after reserving 80 dip. For example, a 1280 px wide screen with
        // dip2px(80) returning 160 gives (1280 - 160) / 5 = 224 px per column.
        docColumnWidth = (point.x - dip2px(80)) / 5;
        docGridView.setColumnWidth(docColumnWidth);
        docGridView.setOnItemClickListener(this);

        // The page grid uses two columns, reserving 40 dip in the same way as the doc grid.
        docPageColumnWidth = (point.x - dip2px(40)) / 2;
        docPageGridView.setColumnWidth(docPageColumnWidth);
        docPageGridView.setOnItemClickListener(this);

        docTab.setTintColor(getResources().getColor(R.color.button_color));

        // Startup uses the default visibility 0 set in the field initializer.
        loadCategorys();
    }

    @Override
    public void onClick(View view) {
        if(view == cancelSelectDoc) {
            // The image download path ends with RESULT_OK. Cancel returns no data.
            setResult(RESULT_CANCELED);
            overridePendingTransition(R.anim.fadein, R.anim.slidedown);
            finish();
        } else if(view == backDoc) {
            // Reopens the parent of the category currently shown. loadDoc then works out the next
            // parent, so repeated taps walk up the tree.
            loadDoc(backCategoryId);
        } else if(view == backToDocMode) {
            showDocView();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Switching tabs drops every cached list. loadCategorys overwrites backCategoryId with
        // "-1" once the new tree arrives.
        backCategoryId = "0";
        categorys = null;
        docs = null;
        folders = null;
        if(checkedId == R.id.myDoc) {
            visibility = 0;
        } else if(checkedId == R.id.schoolDoc) {
            visibility = 1;
        } else if(checkedId == R.id.publicDoc) {
            visibility = 2;
        } else if(checkedId == R.id.groupDoc) {
            visibility = 3;
        }
        loadCategorys();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(parent == docGridView) { // 点文档
            DocAdapter docAdapter = (DocAdapter) parent.getAdapter();
            Doc doc = (Doc) docAdapter.getItem(position);

            // Folder ids come from USER_CATEGORY_ID, so opening a folder is just loading that
            // category.
            if(doc.getType() == Doc.DocType.Folder) { // 是文件夹
                loadDoc(doc.getId());
            } else if(doc.getType() == Doc.DocType.Image) {
                // 图片类型, 直接下载原图
                String url = String.format("http://www.docserver.example/resources/%s/original.%s", idpath(Long.parseLong(doc.getFileId())), doc.getExtendName());
                // idpath turns the file id into the bucketed path segment. Long.parseLong throws
                // on a non-numeric id.
                downloadImage(url);
            } else if(doc.getType() == Doc.DocType.Document) {
                // 文档类型
                docPageCoverBasePath = String.format("http://www.docserver.example/resources/%s/bg321", idpath(Long.parseLong(doc.getPdfFileId())));
                // Pages are addressed by the PDF file id, not by FILE_ID. Only the cover path is
                // handed to the adapter.
                docPageBasePath = String.format("http://www.docserver.example/resources/%s/bg", idpath(Long.parseLong(doc.getPdfFileId())));
                showDocPageView();

                DocPageAdapter docPageAdapter = (DocPageAdapter) docPageGridView.getAdapter();
                // The page adapter is created once and afterwards only gets a new base URL and
                // page count, so the page grid keeps one adapter for every document.
                if(docPageAdapter == null) {
                    docPageAdapter = new DocPageAdapter(this, docPageColumnWidth, docPageCoverBasePath, doc.getPageCount());
                    docPageGridView.setAdapter(docPageAdapter);
                } else {
                    docPageAdapter.setBaseURL(docPageCoverBasePath);
                    docPageAdapter.setPageCount(doc.getPageCount());
                    docPageAdapter.notifyDataSetChanged();
                }
            }

        } else if(parent == docPageGridView) {
            // 下载文档的某一页
            String url = docPageBasePath + "/" + (position + 1) + ".png";
            // Grid positions start at 0 and page files start at 1, so position 0 downloads
            // "/1.png".
            downloadImage(url);
        }
    }

    private void showDocPageView() {
        // Only records the flag when backDoc is actually showing, so a hidden button is not
        // brought back later.
        if(backDoc.getVisibility() != View.GONE) {
            needReShowBackDoc = true;
            backDoc.setVisibility(View.GONE);
        }
        docTab.setVisibility(View.GONE);
        docGridView.setVisibility(View.GONE);
        docPageGridView.setVisibility(View.VISIBLE);
        backToDocMode.setVisibility(View.VISIBLE);
    }

    private void showDocView() {
        // The flag is cleared as it is used, so each opening of the page grid restores backDoc at
        // most once.
        if(needReShowBackDoc) {
            needReShowBackDoc = false;
            backDoc.setVisibility(View.VISIBLE);
        }
        docTab.setVisibility(View.VISIBLE);
        docGridView.setVisibility(View.VISIBLE);
        docPageGridView.setVisibility(View.GONE);
        backToDocMode.setVisibility(View.GONE);
    }

    private void downloadImage(String imageUrl) {
        showLoading("正在下载图片...");

        AQuery aQuery = new AQuery(this);
        AjaxCallback<Bitmap> cb = new AjaxCallback<Bitmap>() {
            @Override
            public void callback(String url, Bitmap bitmap, AjaxStatus status) {
                // Runs for both success and failure. A null bitmap, or a failed save, shows the
                // failure message and keeps the activity open.
                hideLoading();

                String path = bitmap != null ? saveBitmap2File(bitmap) : null;
                if(path != null) {
                    // The result is always a one-item list under "images", holding the absolute
                    // path of the saved PNG.
                    ArrayList<CharSequence> images = new ArrayList<CharSequence>(1);
                    images.add(path);

                    Intent data = new Intent();
                    data.putCharSequenceArrayListExtra("images", images);
                    SelectDocActivity.this.setResult(RESULT_OK, data);

                    SelectDocActivity.this.overridePendingTransition(R.anim.fadein, R.anim.slidedown);
                    SelectDocActivity.this.finish();
                } else {
                    UI.showShortMsgForActivity(SelectDocActivity.this, "下载失败!");
                }
            }
        };
        aQuery.ajax(imageUrl, Bitmap.class, cb);
    }

    private String saveBitmap2File(Bitmap bitmap) {
        // The file name is the current time in milliseconds, under the app's temp directory on the
        // SD card path.
        String name = SDCard.getInstance(this).path() + Config.DATA_TMP_PATH + System.currentTimeMillis() + ".png";
        try {
            final FileOutputStream os = new FileOutputStream(name);
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A null return tells the download callback to report failure instead of finishing.
            return null;
        }
        return name;
    }

    private String idpath(long id) {
        final long LIMIT = 10000;
        long v;

        // Groups ids into buckets of 10000. For example, id 12345 gives v = 12344, v / 10000 = 1,
        // low = 10001 and high = 20000, so the result is "10001-20000/12345". Id 10000 falls in
        // "1-10000".
        v = (id - 1);
        final long low = (v / LIMIT) * LIMIT + 1;
        final long high = (v / LIMIT + 1) * LIMIT;
        final String idstr = String.format("%d-%d/%d", low, high, id);
        return idstr;
    }

    private void reloadData() {
        // Requires both docs and folders to be set, which the doc-list success handler ensures
        // before calling this method.
        ArrayList<Doc> dataList = new ArrayList<Doc>(docs.length() + folders.length());

        try {
            // One decoded folder icon, limited to 128x128, is shared by every folder entry rather
            // than decoded once per folder.
            final Bitmap folderBitmap = BitmapTools.getSuitableBitmap(getResources(), R.drawable.folder, 128, 128);
            // Folders are added first, so they always appear ahead of documents in the grid.
            for(int i = 0, l = folders.length(); i < l; i++) {
                JSONObject folder = folders.getJSONObject(i);

                Doc doc = new Doc();
                doc.setId(folder.getString("USER_CATEGORY_ID"));
                doc.setName(folder.getString("CATEGORY_NAME"));
                doc.setType(Doc.DocType.Folder);
                doc.setCoverBitmap(folderBitmap);
                dataList.add(doc);
            }

            for(int i = 0, l = docs.length(); i < l; i++) {
                JSONObject obj = docs.getJSONObject(i);

                Doc doc = new Doc();
                doc.setId(obj.getString("ITEM_ID"));
                doc.setName(obj.getString("ITEM_NAME"));
                doc.setType(getFileType(obj.getInt("FILE_TYPE")));
                doc.setCoverURL(obj.getString("COVER_URL"));
                doc.setFileId(obj.getString("FILE_ID"));
                doc.setPdfFileId(obj.getString("PDF_FILE_ID"));
                doc.setExtendName(obj.getString("FILE_EXTEND_NAME"));
                doc.setPageCount(obj.getInt("PAGE_COUNT"));

                dataList.add(doc);
            }

        } catch (JSONException e) {
            // A missing key stops parsing at that entry. Entries built before it are still shown.
            e.printStackTrace();
        }

        // As with the page grid, the doc adapter is created once and afterwards only has its list
        // replaced.
        if(docGridView.getAdapter() == null) {
            DocAdapter docAdapter = new DocAdapter(this, docColumnWidth, dataList);
            docGridView.setAdapter(docAdapter);
        } else {
            DocAdapter docAdapter = (DocAdapter) docGridView.getAdapter();
            docAdapter.setDataList(dataList);
            docAdapter.notifyDataSetChanged();
        }
    }

    private void loadCategorys() {
        // Cancels any category request still in flight so that an older response cannot overwrite
        // the tab just selected.
        if(httpClientForCategory != null) {
            httpClientForCategory.cancelRequests(this, true);
            httpClientForCategory = null;
        }

        showLoading("正在加载...");

        final String url = String.format("http://www.docserver.example/docapi/category.html?userid=%s&visibility=%d", User.sharedUser().getUserId(), visibility);
        httpClientForCategory = new AsyncHttpClient();
        httpClientForCategory.get(this, url, new JsonHttpResponseHandler("utf-8") {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                hideLoading();

                try {
                    int status = jsonObject.getInt("status");
                    if(status == 200) {
                        categorys = jsonObject.getJSONArray("categorys");
                        // "-1" marks the root. loadDoc("0") then finds no category with id "0" and
                        // resets this value to "0".
                        backCategoryId = "-1"; // 说明到根目录
                        loadDoc("0");
                    } else {
                        UI.showShortMsgForActivity(SelectDocActivity.this, "加载失败!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                hideLoading();
            }
        });
    }

    private void loadDoc(String categoryId) {
        if(httpClientForDoc != null) {
            httpClientForDoc.cancelRequests(this, true);
            httpClientForDoc = null;
        }

        // 计算父文件夹的id
        boolean found = false;
        try {
            // Walks the cached flat category list to find the opened category's PARENT_ID. This is
            // why loadCategorys must have succeeded before loadDoc runs.
            for(int i = 0, l = categorys.length(); i < l; i++) {
                JSONObject category = categorys.getJSONObject(i);

                Object userCategoryIdObject = category.get("USER_CATEGORY_ID");
                String userCategoryId;
                // The server may send ids as numbers or as strings, so both are turned into
                // strings before the equals comparison.
                if(userCategoryIdObject instanceof Number) {
                    userCategoryId = String.valueOf(userCategoryIdObject);
                } else {
                    userCategoryId = (String) userCategoryIdObject;
                }
                if(userCategoryId.equals(categoryId)) {
                    Object parentId = category.get("PARENT_ID");
                    if(parentId instanceof Number) {
                        backCategoryId = String.valueOf(parentId);
                    } else {
                        backCategoryId = (String) parentId;
                    }
                    found = true;
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An unknown category, including the root "0", makes the root the back target.
        if(found == false) {
            backCategoryId = "0";
        }

        // backDoc is hidden at the root and one level below it, where going back would only return
        // to the root view that the tabs already give.
        if(!categoryId.equals("0") && !backCategoryId.equals("0")) {
            backDoc.setVisibility(View.VISIBLE);
        } else {
            backDoc.setVisibility(View.GONE);
        }

        showLoading("正在加载...");

        final String url = String.format("http://www.docserver.example/docapi/doclist.html?userid=%s&cid=%s&visibility=%d", User.sharedUser().getUserId(), categoryId, visibility);
        httpClientForDoc = new AsyncHttpClient();
        httpClientForDoc.get(this, url, new JsonHttpResponseHandler("utf-8") {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                hideLoading();

                try {
                    int status = jsonObject.getInt("status");
                    if(status == 200) {
                        // Both arrays are stored before reloadData runs, because it reads both of
                        // them.
                        docs = jsonObject.getJSONArray("docs");
                        folders = jsonObject.getJSONArray("folders");

                        reloadData();
                    } else {
                        UI.showShortMsgForActivity(SelectDocActivity.this, "加载失败!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                hideLoading();
            }
        });
    }

    private Doc.DocType getFileType(int id) {
        // FILE_TYPE values from 1814 to 1820 inclusive are treated as images. Every other value,
        // including unknown ones, opens the page view as a document.
        if(id >= 1814 && id <= 1820) {
            return Doc.DocType.Image;
        }
        return Doc.DocType.Document;
    }

    private void showLoading(String msg) {
        // Dismisses any HUD already showing before a new one is shown, so the category and doc
        // loads never stack two overlays.
        hideLoading();

        loading = ZProgressHUD.getInstance(this);
        loading.setMessage(msg);
        loading.show();
    }

    private void hideLoading() {
        // Safe to call when nothing is showing, because both failure handlers and the download
        // callback call it unconditionally.
        if(loading != null && loading.isShowing()) {
            loading.dismiss();
        }
    }
}
