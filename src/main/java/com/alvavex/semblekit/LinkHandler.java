package com.alvavex.semblekit;

import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.model.blocks.Block;
import com.pkmmte.pkrss.Article;

/**
 * Interface used by blocks that listen to events that should be propagated to other
 * Fragment listeners bound to the activity
 */
public interface LinkHandler {
  /**
   * Called when the user activates a link that has a target
   *
   * @param link The block whose link was activated
   */
  public void onLinkActivated(Block link, BlockView blockView);

  /**
   * Called when the link to be opened does not have a target block
   *
   * @param internalPageId Internal navigation identifier, the topic or page to open
   */
  public void onInternalLinkActivated(String internalPageId);

  /**
   * Called when a link carries an RSS article to open, together with the block and view it came
   * from.
   */
  void onRssLinkActivated(Block block, BlockView blockView, Article article);

  /**
   * Called when a link should open in a external browser
   *
   * @param url The link to open
   */
  public void openWebLink(String url, int transition);
}
