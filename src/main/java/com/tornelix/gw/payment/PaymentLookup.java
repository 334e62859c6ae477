package com.tornelix.gw.payment;

import android.content.Context;
import com.tornelix.gw.model.PaymentMethodConfig;
import com.tornelix.gw.utils.AppState;

import java.util.List;

/**
 * Looks up the provider's payment method configurations (AppState's list) by id and by name.
 */
public class PaymentLookup {
    /**
     * The id of the configuration that takes credit card fields, or 0 when there is none.
     */
    public static int getCreditCardId(Context context) {
        List<PaymentMethodConfig> configs = AppState.getInstance(context).getPaymentMethodConfigs();
        if (configs != null) {
            for (PaymentMethodConfig config : configs) {
                if (config.hasCardFields()) {
                    return config.getId();
                }
            }
        }
        return 0;
    }

    /**
     * The id of the configuration with the given name, or -1 when there is none.
     */
    public static int getPaymentIdByName(Context context, String name) {
        List<PaymentMethodConfig> configs = AppState.getInstance(context).getPaymentMethodConfigs();
        if (configs != null) {
            for (PaymentMethodConfig config : configs) {
                if (config.getName() != null && config.getName().equals(name)) {
                    return config.getId();
                }
            }
        }
        return -1;
    }

    /**
     * The name of the configuration with the given id, or an empty string when there is none.
     */
    public static String getPaymentNameById(Context context, int id) {
        List<PaymentMethodConfig> configs = AppState.getInstance(context).getPaymentMethodConfigs();
        if (configs != null) {
            for (PaymentMethodConfig config : configs) {
                if (config.getId() == id) {
                    return config.getName();
                }
            }
        }
        return "";
    }
}
