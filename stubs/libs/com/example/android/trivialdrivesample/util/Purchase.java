// Stand-in for the in-app billing sample helper (com.example.android.trivialdrivesample.util): an owned item.
package com.example.android.trivialdrivesample.util;

public class Purchase {

    private final String packageName;
    private final String sku;
    private final String token;

    /**
     * Takes plain fields; the sample's Purchase parses the store's signed purchase JSON.
     */
    Purchase(String packageName, String sku, String token) {
        this.packageName = packageName;
        this.sku = sku;
        this.token = token;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
