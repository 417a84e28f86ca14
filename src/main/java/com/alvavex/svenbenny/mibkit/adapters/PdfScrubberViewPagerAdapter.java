/*
 * Lists page thumbnails from <filePath>/thumbnails in a RecyclerView, where thumbnail files are
 * named by zero-based page index. Tapping a thumbnail moves the PdfViewPager to that page.
 * selectedPosition marks the highlighted item and is updated through setCurrentItemPosition, which
 * callers can also use to keep the highlight in step with the pager.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.views.PdfViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class PdfScrubberViewPagerAdapter extends RecyclerView.Adapter<PdfScrubberViewPagerAdapter.PdfScrubberViewHolder> {
    Context context;
    /**
     * Starts on the first page.
     */
    int selectedPosition = 0;
    PdfViewPager pdfViewPager;
    File[] pdfImages;
    private String filePath;
    private String issueId;

    public PdfScrubberViewPagerAdapter(Context context, String filePath,
                                       PdfViewPager pdfViewPager, String issueId) {
        this.context = context;
        // From here on, filePath points at the thumbnails directory, not the document directory.
        this.filePath = filePath + "/thumbnails";
        this.pdfViewPager = pdfViewPager;
        this.issueId = issueId;
        // Null when the directory does not exist, which getItemCount treats as zero items.
        pdfImages = new File(this.filePath).listFiles();
    }

    @Override
    public PdfScrubberViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.pdf_scrubber_view, viewGroup, false);

        return new PdfScrubberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PdfScrubberViewHolder holder, final int position) {
        // Decodes the thumbnail synchronously on the binding thread. The item count comes from the
        // listing, but files are looked up by index name.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file://" + filePath + "/" + position);
        holder.pageNoText.setText("Page " + (position + 1));
        holder.thumbnailImg.setImageBitmap(bitmap);
        Glide.with(context).load(bitmap).into(holder.thumbnailImg);

        // Rebinding is the only place the highlight changes, which is why setCurrentItemPosition
        // notifies items.
        if (position == selectedPosition) {
            holder.itemParent.setBackground(context.getDrawable(R.drawable.pdf_scrubber_view));
        } else {
            holder.itemParent.setBackgroundColor(ContextCompat.getColor(context, R.color.solid_grey_220));
        }

        holder.thumbnailImg.setOnClickListener(view -> {
            setCurrentItemPosition(position);
            pdfViewPager.setCurrentItem(position);
        });
    }

    /**
     * Notifies the old position before changing it and the new one after, so both items rebind:
     * one loses the highlight and the other gains it.
     */
    public void setCurrentItemPosition(int position) {
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
    }

    @Override
    public int getItemCount() {
        return pdfImages == null ? 0 : pdfImages.length;
    }

    public static class PdfScrubberViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemParent;
        private ImageView thumbnailImg;
        private TextView pageNoText;

        public PdfScrubberViewHolder(View itemView) {
            super(itemView);
            thumbnailImg = (ImageView) itemView.findViewById(R.id.pdf_scrubber_thumbnail_img);
            pageNoText = (TextView) itemView.findViewById(R.id.pdf_page_number);
            itemParent = (LinearLayout) itemView.findViewById(R.id.pdf_adapter_item);
        }
    }
}
