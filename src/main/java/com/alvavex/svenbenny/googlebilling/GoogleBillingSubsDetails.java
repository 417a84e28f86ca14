/*
 * Keeps one shared set of four string lists (SKUs, purchase data, signatures, purchase tokens),
 * filled through the add methods and read through the getters; clearLists empties all four.
 * Entries in different lists are not linked here, so any matching by index relies on callers
 * adding to each list in the same order.
 */
package com.alvavex.svenbenny.googlebilling;

import java.util.ArrayList;

public class GoogleBillingSubsDetails {

    private static GoogleBillingSubsDetails mInstance = null;

    private GoogleBillingSubsDetails()
    {
       skuList = new ArrayList<>();
       purchaseDataList = new ArrayList<>();
       signatureList = new ArrayList<>();
       purchaseTokenList = new ArrayList<>();
    }


    /**
     * Creates the instance on the first call only, so every caller shares the same lists.
     */
    public static GoogleBillingSubsDetails getInstance( )
    {
        if( mInstance == null )
            mInstance = new GoogleBillingSubsDetails();

        return mInstance;
    }

    /**
     * These null initializers run before the constructor body, so the constructor's empty lists
     * are what remain.
     */
    private ArrayList<String> skuList = null;
    private ArrayList<String> purchaseDataList = null;
    private ArrayList<String> signatureList = null;
    private ArrayList<String> purchaseTokenList = null;

    /**
     * Returns the stored list itself, so changes made through it alter the shared state.
     */
    public ArrayList<String> getSkuList() {
        return skuList;
    }

    public ArrayList<String> getPurchaseDataList() {
        return purchaseDataList;
    }

    public ArrayList<String> getSignatureList() {
        return signatureList;
    }

    public ArrayList<String> getPurchaseTokenList() {
        return purchaseTokenList;
    }

    public void addToSkuList( String sku ) {
        skuList.add( sku );
    }

    public void addToPurchaseDataList( String purchaseData ) {
        purchaseDataList.add(purchaseData);
    }

    public void addToSignatureList( String signature ) {
        signatureList.add(signature);
    }

    public void addToPurchaseTokenList( String purchaseToken ) {
        purchaseTokenList.add( purchaseToken );
    }

    public void clearLists()
    {
        skuList.clear();
        purchaseDataList.clear();
        signatureList.clear();
        purchaseTokenList.clear();
    }



}
