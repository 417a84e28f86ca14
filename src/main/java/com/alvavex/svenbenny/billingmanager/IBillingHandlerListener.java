package com.alvavex.svenbenny.billingmanager;

import java.util.Collection;

/**
 * Handler codes run from 0 to 6. BillingManager adds its own 1000-range codes, and its RESPONSE_OK
 * equals RESPONSE_CODE_OK.
 */
public interface IBillingHandlerListener {

    /***
     * Response completed
     */
    int RESPONSE_CODE_OK = 0;
    /***
     * Response failed
     */
    int RESPONSE_CODE_FAIL = 1;
    /***
     * There already is another request in progress
     */
    int RESPONSE_CODE_BUSY = 2;
    int RESPONSE_CODE_VERIFICATION_WITH_BACKEND_FAIL = 3;
    /***
     * The user canceled the purchase workflow
     */
    int RESPONSE_CODE_USER_CANCELED = 4;
    /***
     * The Item is not available atm
     */
    int RESPONSE_CODE_ITEM_UNAVAILABLE = 5;
    /***
     * User had the item already purchased
     */
    int RESPONSE_CODE_ALREADY_OWNED = 6;


    /**
     * The billing system is ready
     */
    void onInitialized(int responscode);
    /**
     * Return the details for the IAP items
     */
    void onProductDetailsResponse(int responseCode, Collection<BillingProduct> items);

    /**
     * Return the response of a purchase
     */
    void onPurchaseComplete(int responseCode, BillingProduct item);

    /**
     * Return the response of a purchase restore request
     */
    void onUpdatePurchaseResponse(int responseCode, boolean b);

}
