package cn.j0;

import android.os.Bundle;

/**
 * 画布: 录制和回放微课.
 */
public class CanvasActivity extends FullScreenLandscapeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void didSelectedDevice(String address) {
	}
}
