/*
 * Stand-in for the WeChat open SDK's PayReq (billing), which no package registry serves.
 * A small stand-in written for this project, not the original library: the fields the app sets.
 */
package com.tencent.mm.sdk.modelpay;

public class PayReq {
	public String appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign, extData;
}
