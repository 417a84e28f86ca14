package com.alvavex.svenbenny.mibkit.renderers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.utils.HandleModalPopUpViewFrame;
import com.alvavex.svenbenny.mibkit.utils.IssueBorder;
import com.alvavex.svenbenny.mibkit.utils.IssueSize;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.InlinePopupView;
import com.alvavex.svenbenny.mibkit.views.SlideView;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class for rendering an entire Slide.
 */
public class SlideRenderer {

    /**
     * Renders a Slide model object into its view representation.
     *
     * @param context  The context in which to create views.
     * @param slide    The slide model object to be inflated.
     * @param size     The Dimensions of the Issue to be inflated.
     * @param density  The screen density of the device.
     * @return The slide inflated, fully rendered view.
     */
    public static SlideView render(Context context, Slide slide, IssueSize size, float density) {
        // Inflated with a null parent, so any layout params from the XML root are dropped; the
        // params set below are the only ones the view carries.
        final SlideView slideView = (SlideView) LayoutInflater.from(context).inflate(R.layout.slide, null);

        // Full width of the container, with the height taken as given by the slide model.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, slide.getHeight());

        slideView.setLayoutParams(params);
        slideView.setBackgroundColor(slide.getBackgroundColor());
        ViewTreeObserver vto = slideView.getViewTreeObserver();

        // The width is not known until the first layout pass, so it is read here and handed to the
        // popup frame singleton.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener () {
            @Override
            public void onGlobalLayout() {

                // removeOnGlobalLayoutListener exists only from API 16; older releases need the
                // deprecated name. Removing the listener first means the width is pushed only
                // once, not on every later layout.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    slideView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    slideView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int slideWidth = slideView.getWidth();
                HandleModalPopUpViewFrame.Instance().setWidth(slideWidth);
            }
        });

        Resources resources = context.getResources();
        // Built once per slide and shared by every block's layout calculation and renderer call.
        IssueBorder ib = new IssueBorder(resources.getDisplayMetrics(), resources.getConfiguration().orientation, size.mIssueHeight, size.mIssueWidth);

        ArrayList<View> outTopViews = new ArrayList<View>();
        ArrayList<View> popupViews = new ArrayList<View>();

        for (Block block : slide.getBlockList()) {
            List<View> views = BlockRenderer.renderBlock(context, slideView, block, RenderUtils.getCalculatedLayoutParams(block, ib), density, null, ib);
            for (View view : views) {
                // Only clickable areas and inline popups are collected; all other views keep the
                // order in which BlockRenderer added them.
                if (ClickableAreaBlock.ClickableAreaView.class.isInstance(view)) {
                    outTopViews.add(view);
                } else if (InlinePopupView.class.isInstance(view)) {
                    popupViews.add(view);
                }
            }
        }

        /* Bring the clickable areas and then the inline popups to the front */
        for (View vi : outTopViews) {
            vi.bringToFront();
        }

        // Raised after the clickable areas so popups end up above them: each bringToFront moves
        // the view to the end of the child order, so the last call wins.
        for (View vi : popupViews) {
            vi.bringToFront();
        }

        return slideView;
    }
}
