package com.alvavex.svenbenny.billingmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

/**
 * An interface for different billing handler system. An implementation of
 * this interface can be used in the {@link BillingManager}.
 */
public interface IBillingHandler {

    /**
     * Check, if the given product is owned or not
     * @param product the product to be checked
     * @return true if locally owned or active (i.e. subscription), otherwise false
     * @throws UnsupportedOperationException if the implementation does not support this check
     */
    boolean isProductOwned(BillingProduct product) throws UnsupportedOperationException;

    /**
     * Initializes the billing handler
     *
     * @param activity Context that the {@link IBillingHandler} is done within.
     * @param base64PubliKey an optional base64 public key, if supported
     */
    void init(Context activity, String base64PubliKey, IBillingHandlerListener listener);

    /**
     * Refreshes the owned purchases; the result is reported through
     * {@link IBillingHandlerListener#onUpdatePurchaseResponse(int, boolean)}.
     */
    void updatePurchases();


    /**
     * In order to retrieve details such as price and description, use this method.
     * You should make sure to retrieve it at an early stage of your app runtime,
     * so the details can be prepared for giving response.
     *
     * @param products      a collection of {@link BillingProduct}s
     */
    void getProductDetails(Collection<BillingProduct> products);

    /**
     * Purchase a certain item (or subscription).
     *
     * @param activity to be used for starting another {@link Activity} to let the user purchase things
     * @param product   the product to be purchased
     * @param userData an optional String, that can be used and parsed for further information, depending on the {@link IBillingHandler} used
     */
    void purchaseItem(Activity activity, BillingProduct product, String userData);

    /**
     * This method is used to let the handler handle the result it might have sent itself to your
     * app's main activity. Start another activity using {@link Activity#startActivityForResult(Intent, int)} or
     * let a fragment start another activity and this method let the handler wait for its response while
     * returning the result afterwards.
     *
     * @param requestCode requestCode of the {@link Activity}'s onActivityResult method
     * @param resultCode  resultCode of the {@link Activity}'s onActivityResult method
     * @param data        Intent data of the {@link Activity}'s onActivityResult method
     */
    void handlePurchaseResponse(int requestCode, int resultCode, Intent data);

    /**
     * Hook to be implemented in a main {@link Activity}'s onDestroy() method.
     * If anything binds to an {@link IBillingHandler}, this gives it the chance
     * to exit more gracefully.
     */
    void notifyApplicationDestroy();

}
