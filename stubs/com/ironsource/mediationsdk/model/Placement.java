/*
 * Stand-in for the IronSource ad network SDK's ad placement; the app reads none of its members.
 */
package com.ironsource.mediationsdk.model;

public class Placement {
}
