/*
 * Stand-in for the WeChat open SDK's WXAPIFactory (billing), which no package registry
 * serves. A small stand-in written for this project, not the original library: there is
 * no WeChat on this phone, so sendReq answers false and the payment stays unpaid.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	/**
	 * appId and check are ignored here, unlike in the library.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean check) {
		return req -> false;
	}
}
