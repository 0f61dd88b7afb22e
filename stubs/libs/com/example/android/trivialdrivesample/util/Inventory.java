// Stand-in for the in-app billing sample helper (com.example.android.trivialdrivesample.util): the inventory is
// always empty, with no purchases and no store details, since no store is reached.
package com.example.android.trivialdrivesample.util;

public class Inventory {

    Inventory() {}

    public Purchase getPurchase(String sku) {
        return null;
    }

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
