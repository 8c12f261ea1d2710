/*
 * Supplies list cells for a list of Doc items. Each cell is inflated from item_doc once, sized to
 * the width given at construction with a 3:4 width-to-height ratio, and then reused through a
 * holder kept in the view's tag. getView sets the title and picks how the cover is loaded from the
 * document type. Folders show a bitmap held by the Doc, and other types load a cover URL through
 * AQuery and show a type label. setDataList swaps the backing list without refreshing, so callers
 * must call notifyDataSetChanged afterwards.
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
import cn.j0.bo.Doc;

import com.androidquery.AQuery;

import java.util.List;

public class DocAdapter extends BaseAdapter
{
    private Context context;
    private int DOC_CELL_WIDTH;
    private int DOC_CELL_HEIGHT;
    private List<Doc> dataList;
    private AQuery aQuery;
    
    private DocAdapter ()
    {
        
    }
    
    public DocAdapter (Context context, int width, List<Doc> dataList)
    {
        this.context = context;
        this.dataList = dataList;
        this.aQuery = new AQuery (this.context);
        this.DOC_CELL_WIDTH = width;
        // Height is width times 4, then divided by 3 in integer arithmetic: width 300 gives 400,
        // width 100 gives 133.
        this.DOC_CELL_HEIGHT = this.DOC_CELL_WIDTH * 4 / 3;
    }
    
    public void setDataList (List<Doc> dataList)
    {
        this.dataList = dataList;
    }
    
    @Override
    public int getCount ()
    {
        // A null list counts as zero rows, and getItem below returns null in the same case.
        return this.dataList != null ? this.dataList.size () : 0;
    }

    @Override
    public Object getItem (int index)
    {
        return this.dataList != null ? this.dataList.get (index) : null;
    }

    @Override
    public long getItemId (int index)
    {
        return 0;
    }

    @Override
    public View getView (int index, View convertView, ViewGroup parent)
    {
        DocViewHolder holder;
        if (convertView == null)
        {
            holder = new DocViewHolder ();
            LayoutInflater inflater = LayoutInflater.from (this.context);
            convertView = inflater.inflate (R.layout.item_doc, null);
            // Explicit AbsListView parameters are set because the row is inflated with no parent,
            // so the layout's own root size would not be applied.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams (this.DOC_CELL_WIDTH, this.DOC_CELL_HEIGHT);
            convertView.setLayoutParams (params);
            holder.cover = (ImageView)convertView.findViewById (R.id.cover);
            holder.title = (TextView)convertView.findViewById (R.id.title);
            holder.type = (TextView)convertView.findViewById (R.id.docTypeLabel);
            convertView.setTag (holder);
        }
        else
        {
            holder = (DocViewHolder)convertView.getTag ();
        }
        Doc doc = (Doc)this.getItem (index);
        holder.title.setText (doc.getName ());
        if (doc.getType () == Doc.DocType.Folder)
        {
            // Folders take their cover from a bitmap the Doc already holds, so no download happens
            // and the type label is removed from layout.
            aQuery.id (holder.cover).image (doc.getCoverBitmap ());
            holder.type.setVisibility (View.GONE);
        }
        else
        {
            // AQuery loads with memory cache off and file cache on, downsampled to the cell width.
            // One AQuery instance serves every cell.
            aQuery.id (holder.cover).image (doc.getCoverURL (), false, true, this.DOC_CELL_WIDTH, 0, null, -1);
            holder.type.setVisibility (View.VISIBLE);
            // Non-folder docs get one of two fixed labels: the first for Document, the second for
            // every other non-folder type.
            holder.type
                .setText (doc.getType () == Doc.DocType.Document ? "文档" : "图片");
        }
        return convertView;
    }
    
    private final class DocViewHolder
    {
        ImageView cover;
        TextView title;
        TextView type;
    }
}
