/*
 * Shows an exit interstitial on an empty edge-to-edge screen. onCreate loads the ad unit named
 * app_end_ad and shows it once it loads. The activity finishes when the ad closes or reports an
 * error.
 */
package com.albetor.somtodo.ad;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.albetor.somtodo.R;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.SomLog;
import com.tnkfactory.ad.AdError;
import com.tnkfactory.ad.AdItem;
import com.tnkfactory.ad.AdListener;
import com.tnkfactory.ad.InterstitialAdItem;

public class TnkExitAdActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_empty);
		// Edge to Edge 패딩 적용
		EdgeToEdgeUtil.applyEdgeToEdgePadding(this);
		// 최상단 상태바 영역 색상 + 검은 아이콘 적용 (Edge-to-Edge)
		EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
		final InterstitialAdItem tnkExitItem = new InterstitialAdItem(this, "app_end_ad");
		tnkExitItem.setListener(new AdListener() {
			@Override
			public void onClose(AdItem ad, int type) {
				super.onClose(ad, type);

				SomLog.e("_TnkUtils", "TNK onClose 2");

				// Finishing here ends the exit flow, because InterstitialTnkUtils.showAd has
				// already finished the activity that launched this screen.
				finish();
			}

			@Override
			public void onError(AdItem ad, AdError error) {
				super.onError(ad, error);
				SomLog.e("_TnkUtils", "TNK onFailure 2");
				SomLog.e("_TnkUtils", "TNK onFailure getValue " + error.getValue());
				SomLog.e("_TnkUtils", "TNK onFailure getMessage " + error.getMessage());

				finish();
			}

			@Override
			public void onLoad(AdItem ad) {
				super.onLoad(ad);
				SomLog.e("_TnkUtils", "TNK onLoad 2");
				// The ad is shown only after a successful load. A load failure goes to onError
				// instead, which closes the screen without an ad.
				ad.show();
			}
		});
		tnkExitItem.load();
	}
}
