/*
 * Orders payment method configs ascending by sort order with Float.compare: a config with 1.0
 * sorts before one with 2.5, and equal values keep their relative order under Collections.sort.
 */
package com.tornelix.gw.fragments;

import com.tornelix.gw.model.PaymentMethodConfig;

import java.util.Comparator;

class ProximityComparator implements Comparator {
    final ProfileSpinnerListener listener;

    ProximityComparator(ProfileSpinnerListener listener) {
        this.listener = listener;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        PaymentMethodConfig a = (PaymentMethodConfig) lhs;
        PaymentMethodConfig b = (PaymentMethodConfig) rhs;
        return Float.compare(a.getSortOrder(), b.getSortOrder());
    }
}
