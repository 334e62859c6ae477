package com.tornelix.gw.model;

import java.util.ArrayList;

/**
 * Reply of GetRateMultipleVehicleTypes: one Option per vehicle type, its rate in Option.target.
 */
public class MultipleVehicleRatesResult extends ApiResponse {
    public ArrayList<Option> vehicleTypes;
}
