package com.rennonix.sdk.util.googlePlay;

import java.util.ArrayList;
import java.util.List;

/**
 * The items the user owns, as the last inventory query found them.
 */
public class Inventory {
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }
}
