/*
 * Callback base class with empty defaults for every outcome; callers override only the overloads
 * their request needs, and PackagesApiClient picks one by the argument type it passes.
 */
package pl.velvotro.datingpro.modules.packages.handlers;

import pl.velvotro.datingpro.modules.packages.models.UserPackage;

public class PackagesResponseHandler {
    public void onSuccess(){}
    public void onSuccess(pl.velvotro.datingpro.modules.packages.models.Package mPackage){}
    public void onSuccess(pl.velvotro.datingpro.modules.packages.models.Package[] packages){}
    public void onSuccess(UserPackage[] packages){}
    public void onSuccess(int count){}
    public void onSuccess(String[] messages){}
    public void onFailure(String[] errors){}
}
