// Stand-in for the Tpay Android library (com.tpay.android.library.web): the payment data handed to TpayActivity.
package com.tpay.android.library.web;

import android.os.Parcel;
import android.os.Parcelable;

public class TpayPayment implements Parcelable {

    /** id, amount, crc, security code, description, client e-mail, client name */
    private final String[] values;

    private TpayPayment(String[] values) {
        this.values = values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(values);
    }

    public static final Creator<TpayPayment> CREATOR = new Creator<TpayPayment>() {
        public TpayPayment createFromParcel(Parcel in) {
            return new TpayPayment(in.createStringArray());
        }

        public TpayPayment[] newArray(int size) {
            return new TpayPayment[size];
        }
    };

    public static class Builder implements Parcelable {

        private final String[] values;

        public Builder() {
            this(new String[7]);
        }

        private Builder(String[] values) {
            this.values = values;
        }

        public Builder setId(String id) {
            values[0] = id;
            return this;
        }

        public Builder setAmount(String amount) {
            values[1] = amount;
            return this;
        }

        public Builder setCrc(String crc) {
            values[2] = crc;
            return this;
        }

        public Builder setSecurityCode(String securityCode) {
            values[3] = securityCode;
            return this;
        }

        public Builder setDescription(String description) {
            values[4] = description;
            return this;
        }

        public Builder setClientEmail(String clientEmail) {
            values[5] = clientEmail;
            return this;
        }

        public Builder setClientName(String clientName) {
            values[6] = clientName;
            return this;
        }

        public TpayPayment create() {
            return new TpayPayment(values.clone());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringArray(values);
        }

        public static final Creator<Builder> CREATOR = new Creator<Builder>() {
            public Builder createFromParcel(Parcel in) {
                return new Builder(in.createStringArray());
            }

            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        };
    }
}
