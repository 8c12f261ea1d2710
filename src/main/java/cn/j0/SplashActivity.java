/*
 * Creates the cache and temp data folders under the SD-card root, then opens the main screen if
 * userSignedIn() is true and the login screen otherwise, with a fade, and finishes so that Back
 * does not return here.
 */
package cn.j0;

import android.content.Intent;
import android.os.Bundle;

import cn.j0.config.Config;
import cn.j0.util.SDCard;

import java.io.File;

/**
 * 启动页: 建好数据目录, 记住的用户直接进主界面, 否则去登录.
 */
public class SplashActivity extends FullScreenLandscapeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		String root = SDCard.getInstance(this).path();
		new File(root + Config.DATA_CACHE_PATH).mkdirs();
		new File(root + Config.DATA_TMP_PATH).mkdirs();

		Class<?> next = userSignedIn() ? MainActivity.class : LoginActivity.class;
		startActivity(new Intent(this, next));
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		finish();
	}

	@Override
	public void didSelectedDevice(String address) {
	}
}
