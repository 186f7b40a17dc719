package com.norvovio.core.GBFSLib.dtos;

/**
 * The payment methods a GBFS station accepts for rentals ("rental_methods" of
 * station_information), under their GBFS names.
 */
public enum GbfsRentalMethod {
    KEY,
    CREDITCARD,
    PAYPASS,
    APPLEPAY,
    ANDROIDPAY,
    TRANSITCARD,
    ACCOUNTNUMBER,
    PHONE
}
