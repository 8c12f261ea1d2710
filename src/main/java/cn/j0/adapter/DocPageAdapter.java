/*
 * Shows the pages of one document as a fixed number of cells, with no item list behind them. The
 * image for a position is derived from baseURL and the 1-based page number. Cells use 3:4 sizing
 * and holder reuse through the view tag, and images go through AQuery with a file cache only.
 * setBaseURL and setPageCount change what the next getView and getCount use but do not refresh the
 * view themselves.
 */
package cn.j0.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.j0.R;

import com.androidquery.AQuery;

public class DocPageAdapter extends BaseAdapter
{
    private Context context;
    private int CELL_WIDTH_PAGE;
    private int CELL_HEIGHT_PAGE;
    private String baseURL;
    private int pageCount;
    private AQuery aQuery;
    
    private DocPageAdapter ()
    {    
    }
    
    public DocPageAdapter (Context context, int width, String baseURL, int pageCount)
    {
        this.context = context;
        this.pageCount = pageCount;
        this.baseURL = baseURL;
        this.aQuery = new AQuery (this.context);
        this.CELL_WIDTH_PAGE = width;
        // Integer arithmetic with the multiply first: width 240 gives height 320.
        this.CELL_HEIGHT_PAGE = this.CELL_WIDTH_PAGE * 4 / 3;
    }
    
    public void setBaseURL (String baseURL)
    {
        this.baseURL = baseURL;
    }
    
    public void setPageCount (int pageCount)
    {
        this.pageCount = pageCount;
    }
    
    @Override
    public int getCount ()
    {
        // The cell count comes only from pageCount; the adapter holds no page data to compare it
        // against.
        return this.pageCount;
    }

    @Override
    public Object getItem (int index)
    {
        // Items carry no object, so callers identify a page by its position alone.
        return null;
    }

    @Override
    public long getItemId (int index)
    {
        return 0;
    }

    @Override
    public View getView (int index, View convertView, ViewGroup parent)
    {
        DocPageViewHolder holder;
        if (convertView == null)
        {
            holder = new DocPageViewHolder ();
            LayoutInflater inflater = LayoutInflater.from (this.context);
            // Inflated without a parent, so the explicit size below is what the list uses.
            convertView = inflater.inflate (R.layout.item_doc_page, null);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams (this.CELL_WIDTH_PAGE, this.CELL_HEIGHT_PAGE);
            convertView.setLayoutParams (params);
            holder.cover = (ImageView)convertView.findViewById (R.id.cover);
            holder.title = (TextView)convertView.findViewById (R.id.title);
            convertView.setTag (holder);
        }
        else
        {
            holder = (DocPageViewHolder)convertView.getTag ();
        }
        // Position 0 maps to baseURL followed by "/1.png", and position 4 to "/5.png".
        String pageCoverURL = this.baseURL + "/" + (index + 1) + ".png";
        // File cache on, memory cache off, and the image is downsampled to the cell width.
        aQuery.id (holder.cover).image (pageCoverURL, false, true, this.CELL_WIDTH_PAGE, 0, null, -1);
        // The title wraps the same 1-based page number in two fixed text fragments.
        holder.title.setText ("第 " + (index + 1) + " 页");
        return convertView;
    }
    
    private final class DocPageViewHolder
    {
        ImageView cover;
        TextView title;
    }
}
