/*
 * Stand-in for the WeChat open SDK's IWXAPI (billing), which no package registry serves.
 * A small stand-in written for this project, not the original library.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * The library's sendReq takes any BaseReq; this accepts only PayReq.
 */
public interface IWXAPI {
	/** true when the request reached the WeChat client */
	boolean sendReq(PayReq req);
}
