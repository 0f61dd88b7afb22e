/*
 * Converts server maps into Package objects. loadPackages applies loadPackage to each list
 * element, so a parse error in any one element propagates and the whole call throws.
 */
package pl.velvotro.datingpro.modules.packages.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.datingpro.modules.payments.models.PaymentType;
import pl.velvotro.datingpro.modules.services.models.ServiceFabric;

public class PackageFabric {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * A null or empty list returns an empty array rather than throwing.
     */
    public static Package[] loadPackages(ArrayList<Map<String,Object>> packagesData) throws Exception {
        Package[] ps;
        if (packagesData == null || packagesData.isEmpty()) {
            ps = new Package[]{};
        } else {
            ArrayList<Package> packages = new ArrayList<>();
            for (Map<String, Object> packageData: packagesData) {
                packages.add(loadPackage(packageData));
            }
            ps = packages.toArray(new Package[]{});
        }
        return ps;
    }

    /**
     * An empty or null map throws. Numeric fields must be integer text, so "5" parses while a
     * value rendered as "5.0" throws NumberFormatException.
     */
    public static Package loadPackage(Map<String,Object> packageData) throws Exception {
        if (packageData == null || packageData.isEmpty()) {
            throw new Exception("Invalid package data");
        } else {
            Package mPackage = new Package();
            mPackage.setId(Integer.parseInt(String.valueOf(packageData.get("id"))));
            // String.valueOf turns a missing gid or name into the text "null" rather than a null
            // field.
            mPackage.setGid(String.valueOf(packageData.get("gid")));
            mPackage.setName(String.valueOf(packageData.get("name")));
            mPackage.setPrice(Float.parseFloat(String.valueOf(packageData.get("price"))));
            mPackage.setAvailableDays(Integer.parseInt(String.valueOf(packageData.get("available_days"))));
            mPackage.setEnabled(Integer.parseInt(String.valueOf(packageData.get("status"))) == 1);

            int paymentTypeCode = Integer.parseInt(String.valueOf(packageData.get("pay_type")));
            // Code 1 maps to ACCOUNT only, 2 to both ACCOUNT and PAYMENT_SYSTEM, and 3 to
            // PAYMENT_SYSTEM only.
            switch (paymentTypeCode) {
                case 1:
                    mPackage.setPaymentTypes(new PaymentType[]{PaymentType.ACCOUNT});
                    break;
                case 2:
                    mPackage.setPaymentTypes(new PaymentType[]{PaymentType.ACCOUNT, PaymentType.PAYMENT_SYSTEM});
                    break;
                case 3:
                    mPackage.setPaymentTypes(new PaymentType[]{PaymentType.PAYMENT_SYSTEM});
                    break;
            }

            // The cast throws if "services_list" is present but not an ArrayList, which fails the
            // whole package.
            mPackage.setServices(ServiceFabric.loadServices((ArrayList<Object>) packageData.get("services_list")));

            return mPackage;
        }
    }
}
