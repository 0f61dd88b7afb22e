/*
 * Plain holder for one payment's type, amount, currency, system and extra data.
 */
package pl.velvotro.datingpro.modules.payments.models;

import java.util.Map;

public class Payment {

    public String type;
    public float amount;
    public String currency;
    public String system;
    public Map<String, Object> data;
}
