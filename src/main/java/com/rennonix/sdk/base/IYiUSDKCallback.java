/*
 * Callback interface through which an SDK wrapper reports results back to the game: init,
 * purchases and recovered purchases, permanent items, ads, exit and network state.
 */
package com.rennonix.sdk.base;

public interface IYiUSDKCallback {
	public void onGetPermanentItemResult(String sku);
    public void onInitResult(int iErrId);
    public void onPayResult(int iErrId, String sub_paySku);
    public void onPayRecoveryResult(int iErrId, String sub_paySku);
    public void onPayFailed();
    public void onExitGameResult(int iErrId);
    /**
     * In the IronSource wrapper, 1 means the reward was granted, 2 means the video closed, and 0
     * means showing failed or no video was ready.
     */
    public void onViewVideoResult(int iErrId);
    public void onViewInterstitialsAdsResult(int iErrId);
    public void onNetStateChanged(boolean bIsConnected);
}
