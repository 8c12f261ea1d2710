/*
 * Shows a grid of square thumbnail images whose names are generated from a numbered category, not
 * loaded from data. setDataType rebuilds the name list for category 1, 2 or 3 and refreshes the
 * view. getView then resolves each name to a drawable through the hosting CanvasActivity and hands
 * it to AQuery. The context passed in must be that activity. setDataType or setDataList must run
 * before the adapter is attached, because getCount reads the list with no null check.
 */
package cn.j0.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.j0.CanvasActivity;

import com.androidquery.AQuery;

import java.util.LinkedList;

public class MathImageAdapter extends BaseAdapter
{
    private Context context;
    private int CELL_WIDTH;
    private int CELL_HEIGHT;
    private AQuery aQuery;
    private LinkedList<String> dataList;
    private int dataType;
    
    public int getDataType ()
    {
        return this.dataType;
    }

    public MathImageAdapter (Context context, int width)
    {
        this.context = context;
        this.CELL_WIDTH = width;
        // Cells are square, so the height simply copies the width.
        this.CELL_HEIGHT = this.CELL_WIDTH;
        this.aQuery = new AQuery (this.context);
    }



    /**
     * Replaces the names without refreshing the view and leaves dataType unchanged.
     */
    public void setDataList (LinkedList<String> dataList)
    {
        this.dataList = dataList;
    }
    
    public void setDataType (int dataType)
    {
        this.dataType = dataType;
        
        LinkedList<String> dataList = new LinkedList<String> ();
        int i, length;
        String prefix = null;
        // Type 1 yields math_image_thumb_0 through math_image_thumb_11. Types 2 and 3 give 24 and
        // 58 names, with their own prefixes, numbered from 0.
        if (dataType == 1)
        {
            // 数学
            length = 12;
            prefix = "math_image_thumb_";
        }
        else if (dataType == 2)
        {
            // 化学
            length = 24;
            prefix = "huaxue_thumb_";
        }
        else if (dataType == 3)
        {
            // 物理
            length = 58;
            prefix = "wuli_thumb_";
        }
        else
        {
            // For any other type, prefix stays null but the loop never runs, so the list is empty
            // and the grid shows nothing.
            length = 0;
        }
        
        for (i = 0; i < length; i++)
        {
            dataList.add (prefix + i);
        }
        
        this.dataList = dataList;
        // Unlike setDataList, this refreshes the view itself.
        this.notifyDataSetChanged ();
    }

    @Override
    public int getCount ()
    {
        return this.dataList.size ();
    }

    @Override
    public Object getItem (int index)
    {
        return this.dataList.get (index);
    }

    @Override
    public long getItemId (int index)
    {
        // Ids are positions; within one category each generated name appears once.
        return index;
    }

    @Override
    public View getView (int index, View convertView, ViewGroup parent)
    {
        ImageView imageView;
        if (convertView == null)
        {
            imageView = new ImageView (this.context);
            convertView = imageView;
            // The ImageView is built in code, so the cell size must be set here explicitly.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams (this.CELL_WIDTH, this.CELL_HEIGHT);
            convertView.setLayoutParams (params);
        }
        else
        {
            imageView = (ImageView)convertView;
        }
        // This cast throws ClassCastException if the adapter was built with any other kind of
        // Context.
        CanvasActivity activity = (CanvasActivity)this.context;
        aQuery.id (imageView).image (activity.getDrawableByName (this.dataList.get (index)));
        return convertView;
    }
}
