/*
 * Gives callers a thin front onto MIBDownloadService: every public method passes its arguments
 * unchanged to the same-named method on the service given at construction, and returns that
 * method's result where it has one. The binder keeps no state besides that service reference, so
 * queueing, priorities, listener bookkeeping, progress and the progressive-download setting all
 * live in the service. The download methods come in pairs, one with and one without an extra
 * priority argument, and both forms also carry desiredPriority.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import android.os.Binder;

public class DownloadBinder extends Binder {

    /**
     * Set once in the constructor and never replaced; every method goes through it, so a null
     * service makes each call throw NullPointerException.
     */
    private final MIBDownloadService mService;

    public DownloadBinder(MIBDownloadService service) {
        this.mService = service;
    }

    /**
     * Issue download without the extra priority argument; issueUrl and the preview, device-content
     * and entitlement flags go to the service in the same order they arrive.
     */
    public void downloadIssue(
            String url,
            String downloadDirectory,
            String userAgent,
            MIBDownloadService.IssueDownloadListener listener,
            String issueUrl,
            boolean previewEnabled,
            boolean productPreviewEnabled,
            boolean allowDeviceSpecificContent,
            int desiredPriority,
            boolean isProductEntitled
    ) {
        mService.downloadIssue(
                url,
                downloadDirectory,
                userAgent,
                listener,
                issueUrl,
                previewEnabled,
                productPreviewEnabled,
                allowDeviceSpecificContent,
                desiredPriority,
                isProductEntitled);
    }

    /**
     * Clearing is left wholly to the service; the binder has nothing of its own to reset.
     */
    public void clearTasks() {
        mService.clearTasks();
    }

    /**
     * Same as the overload above but also forwards priority, placed between listener and issueUrl,
     * so two int arguments travel together: priority here and desiredPriority near the end.
     */
    public void downloadIssue(
            String url,
            String downloadDirectory,
            String userAgent,
            MIBDownloadService.IssueDownloadListener listener,
            int priority,
            String issueUrl,
            boolean previewEnabled,
            boolean productPreviewEnabled,
            boolean allowDeviceSpecificContent,
            int desiredPriority,
            boolean isProductEntitled
    ) {
        mService.downloadIssue(
                url,
                downloadDirectory,
                userAgent,
                listener,
                priority,
                issueUrl,
                previewEnabled,
                productPreviewEnabled,
                allowDeviceSpecificContent,
                desiredPriority,
                isProductEntitled);
    }

    /**
     * Metadata variant: takes a plain DownloadListener rather than the issue listener, and carries
     * no issueUrl or entitlement flag.
     */
    public void downloadMetadata(
            String url,
            String downloadDirectory,
            String userAgent,
            MIBDownloadService.DownloadListener listener,
            boolean previewEnabled,
            boolean productPreviewEnabled,
            boolean allowDeviceSpecificContent,
            int desiredPriority) {
        mService.downloadMetadata(
                url,
                downloadDirectory,
                userAgent,
                listener,
                previewEnabled,
                productPreviewEnabled,
                allowDeviceSpecificContent,
                desiredPriority);
    }

    /**
     * Metadata overload that also forwards priority, placed right after the listener.
     */
    public void downloadMetadata(
            String url,
            String downloadDirectory,
            String userAgent,
            MIBDownloadService.DownloadListener listener,
            int priority,
            boolean previewEnabled,
            boolean productPreviewEnabled,
            boolean allowDeviceSpecificContent,
            int desiredPriority) {
        mService.downloadMetadata(
                url,
                downloadDirectory,
                userAgent,
                listener,
                priority,
                previewEnabled,
                productPreviewEnabled,
                allowDeviceSpecificContent,
                desiredPriority);
    }

    /**
     * Vertical variant: verticalLink comes before the listener and picks one vertical of the issue
     * at url.
     */
    public void downloadVertical(
            String url,
            String downloadDirectory,
            String userAgent,
            String verticalLink,
            MIBDownloadService.DownloadListener listener,
            boolean previewEnabled,
            boolean productPreviewEnabled,
            boolean allowDeviceSpecificContent,
            int desiredPriority) {
        mService.downloadVertical(
                url,
                downloadDirectory,
                userAgent,
                verticalLink,
                listener,
                previewEnabled,
                productPreviewEnabled,
                allowDeviceSpecificContent,
                desiredPriority);
    }

    /**
     * Vertical overload that also forwards priority, placed right after the listener.
     */
    public void downloadVertical(
            String url,
            String downloadDirectory,
            String userAgent,
            String verticalLink,
            MIBDownloadService.DownloadListener listener,
            int priority,
            boolean previewEnabled,
            boolean productPreviewEnabled,
            boolean allowDeviceSpecificContent,
            int desiredPriority) {
        mService.downloadVertical(
                url,
                downloadDirectory,
                userAgent,
                verticalLink,
                listener,
                priority,
                previewEnabled,
                productPreviewEnabled,
                allowDeviceSpecificContent,
                desiredPriority);
    }

    /**
     * Cancellation is split by download kind, and each method forwards only the key or keys that
     * kind needs.
     */
    public void cancelIssueDownload(String issueUrl) {
        mService.cancelIssueDownload(issueUrl);
    }

    public void cancelMetadataDownload(String issueUrl) {
        mService.cancelMetadataDownload(issueUrl);
    }

    /**
     * A vertical is identified by issue URL and vertical link together, so both are needed to
     * cancel it.
     */
    public void cancelVerticalDownload(String issueUrl, String verticalLink) {
        mService.cancelVerticalDownload(issueUrl, verticalLink);
    }

    /**
     * Returns whatever the service reports, with no copying or null check here.
     */
    public DownloadProgress getIssueDownloadProgress(String issueUrl) {
        return mService.getIssueDownloadProgress(issueUrl);
    }

    public DownloadProgress getMetadataDownloadProgress(String issueUrl) {
        return mService.getMetadataDownloadProgress(issueUrl);
    }

    /**
     * Needs both the issue URL and the vertical link, matching how vertical downloads are
     * cancelled.
     */
    public DownloadProgress getVerticalDownloadProgress(String issueUrl, String verticalLink) {
        return mService.getVerticalDownloadProgress(issueUrl, verticalLink);
    }

    public void addMetadataDownloadListener(String issueUrl, MIBDownloadService.DownloadListener listener) {
        mService.addMetadataDownloadListener(issueUrl, listener);
    }

    public void addVerticalDownloadListener(String issueUrl, String verticalLink, MIBDownloadService.DownloadListener listener) {
        mService.addVerticalDownloadListener(issueUrl, verticalLink, listener);
    }

    /**
     * Per-issue registration; compare the overload below, which takes no issue URL.
     */
    public void addIssueDownloadListener(String issueUrl, MIBDownloadService.IssueDownloadListener listener) {
        mService.addIssueDownloadListener(issueUrl, listener);
    }

    /**
     * Registers the listener without an issue URL; how that listener is matched to downloads is
     * decided by the service.
     */
    public void addIssueDownloadListener(MIBDownloadService.IssueDownloadListener listener) {
        mService.addIssueDownloadListener(listener);
    }

    public void removeMetadataDownloadListener(String issueUrl, MIBDownloadService.DownloadListener listener) {
        mService.removeMetadataDownloadListener(issueUrl, listener);
    }

    public void removeIssueDownloadListener(String issueUrl, MIBDownloadService.IssueDownloadListener listener) {
        mService.removeIssueDownloadListener(issueUrl, listener);
    }

    /**
     * Unlike the other removals, this one returns the service's boolean result.
     */
    public boolean removeIssueDownloadListener(MIBDownloadService.IssueDownloadListener listener) {
        return mService.removeIssueDownloadListener(listener);
    }

    /**
     * Takes the same pair of keys as the other vertical methods.
     */
    public void removeVerticalDownloadListener(String issueUrl, String verticalLink, MIBDownloadService.DownloadListener listener) {
        mService.removeVerticalDownloadListener(issueUrl, verticalLink, listener);
    }

    /**
     * The service receives a DownloadNotifier subclass rather than an instance; the boolean comes
     * straight from the service.
     */
    public boolean setDownloadNotifier(Class<? extends DownloadNotifier> notifierClass) {
        return mService.setDownloadNotifier(notifierClass);
    }

    /**
     * Returns the notifier the service currently holds.
     */
    public DownloadNotifier getDownloadNotifier() {
        return mService.getDownloadNotifier();
    }

    /**
     * Checks if the metadata download is still in progress.
     * @param issueUrl URL of the issue
     * @return true if the metadata is still being downloaded; false otherwise
     */
    public boolean isDownloadingMetadata(String issueUrl) {
        return this.mService.isDownloadingMetadata(issueUrl);
    }

    /**
     * Checks if a vertical download is still in progress.
     * @param issueUrl URL of the issue
     * @param verticalLink filename of the vertical
     * @return true if the given vertical is still being downloaded; false otherwise
     */
    public boolean isDownloadingVertical(String issueUrl, String verticalLink) {
        return this.mService.isDownloadingVertical(issueUrl, verticalLink);
    }

    /**
     * Checks if an issue download is still in progress.
     * @param issueUrl URL of the issue
     * @return true if the issue is still being downloaded; false otherwise
     */
    public boolean isDownloadingIssue(String issueUrl) {
        return this.mService.isDownloadingIssue(issueUrl);
    }
    
    /**
     * Only forwards the flag; isProgressiveDownloadAllowed reads the value back from the service,
     * not from this binder.
     */
    public void allowProgressiveDownload(boolean allow) {
    	this.mService.allowProgressiveDownload(allow);
    }
    
    public boolean isProgressiveDownloadAllowed() {
    	return this.mService.isProgressiveDownloadAllowed();
    }
    
}
