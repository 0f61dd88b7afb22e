package pl.velvotro.datingpro.modules.payments.models.system;

import java.util.Map;

/**
 * Receives settings_data from getSettings; it is not called when that key is missing.
 */
interface SettingsHandler {
    void onSuccess(Map<String, Object> data);
}
