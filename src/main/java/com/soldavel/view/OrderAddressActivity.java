/*
 * Only sets the order-address layout as its content and holds no state or behavior.
 */
package com.soldavel.view;

import android.app.Activity;
import android.os.Bundle;

import com.soldavel.R;

public class OrderAddressActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_orderadd);
	}
}
