/*
 * Signs the user in either directly or through a partner login page, and on success moves to
 * MainActivity. Direct login posts the trimmed user name and password, adding a bind flag when the
 * mieduuser segment is checked, and reads the JSON reply. Partner login starts
 * PartnerLoginActivity for a result and parses the JSON text it returns in the data extra. Both
 * paths fill the shared User, call rememberUser and write the courseData string to a file under
 * the SDCard path. They then start MainActivity and finish, so the login screen is removed from
 * the back stack.
 */
package cn.j0;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import cn.j0.androidhud.ZProgressHUD;
import cn.j0.bo.User;
import cn.j0.component.UI.UISegmentControl;
import cn.j0.config.Config;
import cn.j0.util.Global;
import cn.j0.util.SDCard;
import cn.j0.util.UI;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class LoginActivity extends FullScreenLandscapeActivity implements RadioGroup.OnCheckedChangeListener {
	
	private EditText userName;
	private EditText password;
	private Button loginButton;
	private Button partnerLoginButton;
	/**
	 * Passed to startActivityForResult for the partner screen. onActivityResult never compares
	 * requestCode with it, so any RESULT_OK result is read as partner login data.
	 */
	private final int REQUEST_CODE = 1024;
	

	private UISegmentControl userTab;
	/**
	 * Id of the last checked userTab segment, set in onCheckedChanged. It stays 0 until the user
	 * picks a segment, so the bind parameter is sent only after mieduuser has been checked.
	 */
	private int checkedUserTab;
	private ZProgressHUD hud;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both layouts must contain every id that initView looks up, or findViewById returns null
		// and initView throws.
		if(Global.getAppTarget(this)==Global.Target.NANTONG){
			setContentView(R.layout.activity_login_nantong);
		}else{
			setContentView(R.layout.activity_login);
		}
		// initView must run first because enableInput uses the text fields it assigns.
		initView();
		enableInput();
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// Only RESULT_OK carries data. PartnerLoginActivity's cancel button returns
		// RESULT_CANCELED without an intent.
		if(resultCode == Activity.RESULT_OK){
			try {
				JSONParser parser = new JSONParser();
				// The extra must have the shape
				// {responseData:{results:{userId,nickName,userType,courseData}}}, and every key
				// read below must be present.
				JSONObject loginData = (JSONObject) parser.parse(data.getStringExtra("data"));
				JSONObject responseData = (JSONObject) loginData.get("responseData");
				JSONObject results = (JSONObject) responseData.get("results");
				
				User user = User.sharedUser();
				user.setUserId(results.get("userId").toString());
				user.setUserName(results.get("nickName").toString());
				user.setUserType(results.get("userType").toString());
				rememberUser(user);
			
				// courseData is written as raw text in UTF-8, replacing any file left by an
				// earlier login.
				String categoryData = results.get("courseData").toString();
				String path = SDCard.getInstance(this).path() + Config.USER_SUBJECT_FILE_PATH;
				File f = new File(path);
				FileUtils.writeStringToFile(f, categoryData, "utf-8");
				
			} catch (ParseException e) {
					e.printStackTrace();
					UI.showShortMsgForActivity(this, "服务繁忙,请稍后再试!");
					return;
			} catch (IOException e) {
				e.printStackTrace();
				UI.showShortMsgForActivity(this, "服务繁忙,请稍后再试!");
				return;
			}
			Intent intent = new Intent(this,MainActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			finish(); 
		}else{
			finishActivity(REQUEST_CODE);
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the back key keeps the user on the login screen. Every other key goes to the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void enableInput(){
		userName.setFocusable(true);
		userName.setFocusableInTouchMode(true);
		password.setFocusable(true);
		password.setFocusableInTouchMode(true);
	}
	
	private void initView(){
		userName = (EditText) findViewById(R.id.etUsername);
		password = (EditText) findViewById(R.id.etPassword);
		loginButton = (Button) findViewById(R.id.btnLogin);
		partnerLoginButton = (Button) findViewById(R.id.partnerLogin);
		
		userTab = (UISegmentControl) findViewById(R.id.userTab);
		userTab.setTintColor(getResources().getColor(R.color.button_color));
		userTab.setOnCheckedChangeListener(this);
		
		partnerLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,PartnerLoginActivity.class);
				// REQUEST_CODE routes the partner screen's result back to onActivityResult.
				startActivityForResult(intent, REQUEST_CODE);
				overridePendingTransition(R.anim.slideup_in, R.anim.slideup_out);
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				login();
			}
		});
		
		password.setOnKeyListener(new View.OnKeyListener(){
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the ACTION_DOWN of Enter submits, so the matching ACTION_UP does not send a
				// second request. Returning true consumes the key.
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
					login();
					return true;
				}
				return false;
			};
		});
	}

	private void login(){
		String userNameValue = userName.getText().toString().trim();
		String userPasswordValue = password.getText().toString().trim();
		// Both values are checked after trimming, so whitespace-only input counts as empty. The
		// name is checked first, so at most one prompt appears per attempt.
		if (userNameValue.length() == 0){
			UI.showShortMsgForActivity(this, "请输入用户名");
			userName.requestFocus();
			becomeFirstResponder(userName);
		}else if(userPasswordValue.length() == 0){
			UI.showShortMsgForActivity(this, "请输入密码");
			password.requestFocus();
			becomeFirstResponder(password);
		}else{
			
			RequestParams params = new RequestParams();
			params.put("username", userNameValue);
			params.put("password", userPasswordValue);
			if(checkedUserTab == R.id.mieduuser){
				params.put("bind", "miedu");
			}
			hud = ZProgressHUD.getInstance(this);
			AsyncHttpClient client = new AsyncHttpClient();
			// onStart runs as the request begins and shows the HUD until one of the handlers below
			// dismisses it.
			client.post("http://www.school-portal.example/app/login.html", params, new JsonHttpResponseHandler() {
				public void onStart() {
					resignFirstResponder(userName);
					resignFirstResponder(password);
					hud.setMessage("正在登录...");
					hud.show();
				};
				
				@Override
				public void onSuccess(int status, Header[] headers, org.json.JSONObject response) {
					try {
						// The HTTP status parameter is replaced by the body's responseStatus. A
						// reply with HTTP 200 but responseStatus 401 therefore takes the else
						// branch and shows responseDetails.
						status = response.getInt("responseStatus");
						
						if(status == 200){
							org.json.JSONObject loginData = response.getJSONObject("responseData");
							loginData = loginData.getJSONObject("results");
							
							User user = User.sharedUser();
							user.setUserId(loginData.getString("userId"));
							user.setUserName(loginData.getString("nickName"));
							user.setUserType(loginData.getString("userType"));						
							rememberUser(user);
						
							String categoryData = loginData.getString("courseData");
							String path = SDCard.getInstance(LoginActivity.this).path() + Config.USER_SUBJECT_FILE_PATH;
							File f = new File(path);
							FileUtils.writeStringToFile(f, categoryData, "utf-8");

							hud.dismiss();
							Intent intent = new Intent(LoginActivity.this,MainActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.fadein, R.anim.fadeout);
							finish();
						}else{
							// The server's message appears in the HUD, and focus returns to the
							// user name field for another try.
							String errorMsg = response.getString("responseDetails");
							hud.dismissWithFailure(errorMsg);
							userName.requestFocus();
							becomeFirstResponder(userName);
						}
					} catch (JSONException e) {
						System.out.println("解析登录数据失败!");
						hud.dismissWithFailure("服务繁忙,请稍后再试!");
						e.printStackTrace();
					} catch (IOException e) {
						System.out.println("写教材数据失败!");
						hud.dismissWithFailure("服务繁忙,请稍后再试!");
						e.printStackTrace();
					}
				}
				// The JSON-body and plain-text failure overloads both show the same busy message,
				// whatever the status code.
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable,
									  org.json.JSONObject errorResponse) {
					hud.dismissWithFailure("服务繁忙,请稍后再试!");
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					hud.dismissWithFailure("服务繁忙,请稍后再试!");
				}
			});
		}
	}

	/**
	 * Records the selected segment so that login can decide whether to add the bind parameter.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		checkedUserTab = checkedId;
	}

	/**
	 * Overrides a callback from the parent type. The body is empty, so device selection has no
	 * effect on this screen.
	 */
	@Override
	public void didSelectedDevice(String address) {
		
	}
}
