package com.prirotor.shenmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.prirotor.shenmo.tencent.R;
import com.prirotor.shenmo.update.Api;
import com.prirotor.shenmo.update.Configs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchShowsTheLoadingScreenWithTheConfigsRead() {
		MainActivity activity = new AppHost().launch(null);

		ViewFlipper flipper = activity.findViewById(R.id.ViewFlipper);
		assertEquals(3, flipper.getChildCount());
		for (int id : new int[] { R.id.checkupdatImageView, R.id.progressBar_updatecheck, R.id.textView_updateinfo,
				R.id.textView_filemember, R.id.RelativeLayout_notice, R.id.TextView_noticeTitle,
				R.id.TextView_noticeMsg, R.id.showNoticeImage, R.id.login_btn }) {
			assertNotNull(activity.findViewById(id));
		}
		assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar_download)).getMax());
		assertEquals("退出游戏", activity.getString(R.string.quitTitle));
		assertEquals("取消补丁更新", activity.getString(R.string.cancelUpdatePatch));
		assertEquals("1029", Configs.getChannelid_sub());
		assertEquals(Configs.getLogURL(), Api.LOG_SERVICE);
		assertEquals("http://127.0.0.1:18090/log", Api.LOG_SERVICE);
	}
}
