// Stand-in for the in-app billing sample helper (com.example.android.trivialdrivesample.util): store details of an item.
package com.example.android.trivialdrivesample.util;

public class SkuDetails {

    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
