package com.alvavex.svenbenny.mibkit.interfaces;

/*
 * Interface to handle favorite functionality.
 */
public interface FavoriteCallbacks {

  /**
   * Values for the favoriteType argument of onFavoriteAdded, telling an issue favorite apart from
   * a vertical favorite.
   */
  public static final int FAVORITE_ISSUE = 1;
  public static final int FAVORITE_VERTICAL = 2;

  public boolean isVerticalFavorite(String verticalKey, String issueKey);

  public boolean isIssueFavorite(String issuekey);

  /*
   * Call back which is called when the user selects a issue/vertical for favorite.
   */
  public void onFavoriteAdded(String issueKey, String verticalKey, String favoriteTitle, int favoriteType,
      int pageAt, String description, boolean isend, boolean isIssue);

  /*
   * Call back which is called when the user removes a favorite.
   */
  public void onFavoriteRemoved(String issueKey, String verticalKey);
}
