// Stand-in for the Stripe Android library (com.stripe.android.model): card data with local checks of number
// (digits, 13-19 long, Luhn), expiry (month 1-12, not in the past; two-digit years are taken in this century) and CVC.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;
    private String currency;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.trim().replaceAll("\\s+|-", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean validateCard() {
        if (cvc == null) {
            return validateNumber() && validateExpiryDate();
        }
        return validateNumber() && validateExpiryDate() && validateCVC();
    }

    public boolean validateNumber() {
        // Any 13 to 19 digits passing Luhn pass here; Stripe also checks the length expected for
        // the card's brand.
        if (number == null || !number.matches("\\d{13,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public boolean validateExpiryDate() {
        if (!validateExpMonth() || !validateExpYear()) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int year = normalizeYear(expYear);
        return year > now.get(Calendar.YEAR) || expMonth >= now.get(Calendar.MONTH) + 1;
    }

    public boolean validateExpMonth() {
        return expMonth != null && expMonth >= 1 && expMonth <= 12;
    }

    public boolean validateExpYear() {
        return expYear != null && normalizeYear(expYear) >= Calendar.getInstance().get(Calendar.YEAR);
    }

    public boolean validateCVC() {
        // Three or four digits pass for any brand; Stripe wants four for American Express and
        // three otherwise.
        return cvc != null && cvc.matches("\\d{3,4}");
    }

    private static int normalizeYear(int year) {
        if (year >= 0 && year < 100) {
            return Calendar.getInstance().get(Calendar.YEAR) / 100 * 100 + year;
        }
        return year;
    }
}
