package com.alvavex.svenbenny.mibkit.interfaces;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Interface to handling API calls
 */
public interface DownloadInterface {

  /**
   * API call to download binary based on the url
   * @param fileUrl - file to download
   * @return call
   */
  @GET()
  @Streaming
  Call<ResponseBody> downloadFileByUrl(@Url String fileUrl);
}
