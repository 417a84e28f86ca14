package com.alvavex.svenbenny.whitelabelapplication.singleissue

import com.google.android.vending.expansion.downloader.impl.DownloaderService

class SingleIssueDownloadService : DownloaderService()
