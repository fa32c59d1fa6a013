/*
 * Screen showing the activity_contract layout. It registers itself with AppContext so that
 * stopActivity can finish it, and the back image closes it.
 */
package com.soldavel.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.soldavel.R;
import com.soldavel.api.AppContext;

/**
 * 联系我们
 */
public class ContractActivity extends Activity {
	private ImageView iv_back;
	private AppContext appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contract);
		appContext = (AppContext) getApplication();
		appContext.addActivity(this);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(listener);
	}

	/**
	 * One listener that dispatches by view id. Only iv_back is handled, and it finishes this
	 * screen.
	 */
	OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			default:
				break;
			}
		}
	};
}
