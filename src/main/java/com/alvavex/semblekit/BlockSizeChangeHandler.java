package com.alvavex.semblekit;

import com.alvavex.semblekit.blockviews.BlockView;
import com.alvavex.semblekit.model.blocks.Block;

/**
 * Interface used to notify when a block's size
 * has changed
 */
public interface BlockSizeChangeHandler {
  /**
   * Called when a block's size has changed
   * @param newWidth The new block width
   * @param newHeight The new block height
   * @param blockView The block that generated the change
   * @param block The model of the block that changed
   */
  public void onBlockSizeChange(float newWidth, float newHeight, BlockView blockView, Block block);
}
