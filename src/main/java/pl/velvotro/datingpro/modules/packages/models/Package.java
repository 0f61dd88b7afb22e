/*
 * Mutable model of a purchasable package, filled by PackageFabric.loadPackage from server data;
 * every setter returns this, so calls can be chained.
 */
package pl.velvotro.datingpro.modules.packages.models;

import pl.velvotro.datingpro.modules.payments.models.PaymentType;
import pl.velvotro.datingpro.modules.services.models.Service;

public class Package {
    private int id;
    private String gid;
    private String name;
    /**
     * Parsed from the server's "price" value as a float.
     */
    private float price;
    /**
     * Taken from the "available_days" value.
     */
    private int availableDays;
    /**
     * True only when the server's "status" parses to 1.
     */
    private boolean enabled;
    private Service[] services;
    /**
     * Holds one or two entries for pay_type codes 1 to 3; any other code leaves it null.
     */
    private PaymentType[] paymentTypes;

    public int getId() {
        return id;
    }

    public Package setId(int id) {
        this.id = id;
        return this;
    }

    public String getGid() {
        return gid;
    }

    public Package setGid(String gid) {
        this.gid = gid;
        return this;
    }

    public String getName() {
        return name;
    }

    public Package setName(String name) {
        this.name = name;
        return this;
    }

    public float getPrice() {
        return price;
    }

    public Package setPrice(float price) {
        this.price = price;
        return this;
    }

    public int getAvailableDays() {
        return availableDays;
    }

    public Package setAvailableDays(int availableDays) {
        this.availableDays = availableDays;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Package setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public PaymentType[] getPaymentTypes() {
        return paymentTypes;
    }

    public Package setPaymentTypes(PaymentType[] paymentTypes) {
        this.paymentTypes = paymentTypes;
        return this;
    }

    public Service[] getServices() {
        return services;
    }

    public Package setServices(Service[] services) {
        this.services = services;
        return this;
    }
}
