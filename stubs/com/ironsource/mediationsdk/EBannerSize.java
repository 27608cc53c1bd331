/*
 * Stand-in for the IronSource ad network SDK's banner sizes.
 */
package com.ironsource.mediationsdk;

public enum EBannerSize {
    BANNER
}
