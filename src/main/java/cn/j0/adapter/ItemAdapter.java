/*
 * Feeds the main screen's course grid for whichever tab adapterType names. Through offset(), grid
 * positions map to dataList indexes, so that on the private tab the first cell is the create cell.
 * getView inflates one of three cell layouts for the type and binds the title, cover and buttons;
 * button clicks reach the delegate with the item or its id. The delete state is a single position,
 * cleared by setDataList, hideDeleteButton and deleteCourse.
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
import cn.j0.bo.Item;
import cn.j0.config.Config;
import cn.j0.util.SDCard;

import com.androidquery.AQuery;

import java.io.File;
import java.util.LinkedList;

/**
 * Grid adapter of the main screen's tabs. PRIVATE lists local courses after the "create" cell at
 * position 0; PUBLIC and FAV list server courses; EXAM and QA list exams and questions that can be
 * explained. A private course's cover is TShow/&lt;id&gt;/cover.png under the SD card.
 */
public class ItemAdapter extends BaseAdapter
{
    public enum ItemAdapterType
    {
        PRIVATE, PUBLIC, EXAM, QA, FAV
    }

    public interface CourseAdapterTypeDelegate
    {
        public void didClickedPush (Item item);
        public void didClickedExplain (Item item);
        public void didClickedRemove (int id);
        public void didClickedUpload (int id);
    }

    private Context context;
    /**
     * Cell width in px, used as each cell's layout width and as the cover's target width.
     */
    private int CELL_WIDTH;
    private AQuery aQuery;
    private LinkedList<Item> dataList = new LinkedList<Item> ();
    private ItemAdapterType adapterType = ItemAdapterType.PRIVATE;
    private CourseAdapterTypeDelegate delegate;
    /**
     * Position of the cell that shows its delete button; -1 when none does.
     */
    private int deleteButtonPosition = -1;

    public ItemAdapter (Context context, int columnWidth)
    {
        this.context = context;
        this.CELL_WIDTH = columnWidth;
        this.aQuery = new AQuery (context);
    }

    public void setDelegate (CourseAdapterTypeDelegate delegate)
    {
        this.delegate = delegate;
    }

    public ItemAdapterType getAdapterType ()
    {
        return this.adapterType;
    }

    public void setAdapterType (ItemAdapterType adapterType)
    {
        this.adapterType = adapterType;
    }

    public void setDataList (LinkedList<Item> dataList)
    {
        // A new list may shift positions, so any delete button showing is dropped.
        this.dataList = dataList;
        this.deleteButtonPosition = -1;
    }

    public void appendDataList (LinkedList<Item> dataList)
    {
        // Appends to the current list, which after setDataList is the caller's own list object.
        this.dataList.addAll (dataList);
    }

    /**
     * The private list keeps position 0 for the "create" cell.
     */
    private int offset ()
    {
        return this.adapterType == ItemAdapterType.PRIVATE ? 1 : 0;
    }

    public Item getItemAtPos (int position)
    {
        // On the private tab, position 0 gives index -1 and so null, the create cell, while
        // position 3 gives the third course; positions past the end also give null.
        int index = position - offset ();
        return index >= 0 && index < this.dataList.size () ? this.dataList.get (index) : null;
    }

    public Item getItemById (int id)
    {
        for (Item item : this.dataList)
        {
            if (item.getId () == id)
            {
                return item;
            }
        }
        return null;
    }

    public void showDeleteButton (int position)
    {
        this.deleteButtonPosition = position;
        notifyDataSetChanged ();
    }

    public void hideDeleteButton ()
    {
        this.deleteButtonPosition = -1;
        notifyDataSetChanged ();
    }

    /**
     * While a delete button shows, a tap on any cell (position) only hides it.
     */
    public boolean isDeleteButtonShowing (int position)
    {
        return this.deleteButtonPosition != -1;
    }

    public void deleteCourse (int id)
    {
        this.dataList.remove (getItemById (id));
        // Removing shifts the later cells, so the delete button is hidden as well.
        hideDeleteButton ();
    }

    public void release ()
    {
        // After release the adapter holds neither the data nor the delegate.
        this.dataList = new LinkedList<Item> ();
        this.delegate = null;
    }

    @Override
    public int getCount ()
    {
        // Three private courses give four cells.
        return this.dataList.size () + offset ();
    }

    @Override
    public Object getItem (int position)
    {
        return getItemAtPos (position);
    }

    /**
     * The course id, which the main screen plays; 0 for the "create" cell.
     */
    @Override
    public long getItemId (int position)
    {
        Item item = getItemAtPos (position);
        return item == null ? 0 : item.getId ();
    }

    private int layoutForType ()
    {
        // The exam and question tabs share one layout; the public and favourite tabs share
        // another.
        switch (this.adapterType)
        {
            case PRIVATE:
                return R.layout.item_private_course;
            case EXAM:
            case QA:
                return R.layout.item_exam;
            default:
                return R.layout.item_public_course;
        }
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        int layout = layoutForType ();
        // A recycled cell is reused only if its tag shows it was inflated from the layout this tab
        // needs, so after a tab switch the old cells are inflated anew.
        if (convertView == null || !Integer.valueOf (layout).equals (convertView.getTag ()))
        {
            convertView = LayoutInflater.from (this.context).inflate (layout, null);
            convertView.setLayoutParams (new AbsListView.LayoutParams (this.CELL_WIDTH, AbsListView.LayoutParams.WRAP_CONTENT));
            convertView.setTag (layout);
        }
        final Item item = getItemAtPos (position);
        ImageView cover = (ImageView)convertView.findViewById (R.id.cover);
        TextView title = (TextView)convertView.findViewById (R.id.title);

        if (this.adapterType == ItemAdapterType.PRIVATE)
        {
            bindPrivateCourse (convertView, item, position, cover, title);
            return convertView;
        }
        title.setText (item.getName ());
        // AQuery loads the server cover with memory and file caching, downsampled to the cell
        // width.
        aQuery.id (cover).image (item.getItemCoverURL (), true, true, this.CELL_WIDTH, 0);
        if (this.adapterType == ItemAdapterType.EXAM || this.adapterType == ItemAdapterType.QA)
        {
            // The flag marks an item that already has an explanation; upload shows only when that
            // explanation has not been uploaded, and explain always shows.
            convertView.findViewById (R.id.flag).setVisibility (item.isHasTShow () ? View.VISIBLE : View.GONE);
            showButton (convertView, R.id.upload, item.isHasTShow () && !item.isUploaded (), new View.OnClickListener ()
            {
                public void onClick (View v)
                {
                    delegate.didClickedUpload (item.getId ());
                }
            });
            showButton (convertView, R.id.explain, true, new View.OnClickListener ()
            {
                public void onClick (View v)
                {
                    delegate.didClickedExplain (item);
                }
            });
        }
        else
        {
            ((TextView)convertView.findViewById (R.id.duration)).setText (formatDuration (item.getDuration ()));
            ((TextView)convertView.findViewById (R.id.likeCount)).setText (String.valueOf (item.getLikeCount ()));
        }
        return convertView;
    }

    private void bindPrivateCourse (View convertView, final Item item, int position, ImageView cover, TextView title)
    {
        TextView duration = (TextView)convertView.findViewById (R.id.duration);
        TextView createTime = (TextView)convertView.findViewById (R.id.create_time);
        if (item == null)
        {
            // The "create" cell.
            cover.setImageResource (R.drawable.create_course);
            title.setText ("新建微课");
            duration.setText ("");
            createTime.setText ("");
            // Every extra view is hidden because this cell may be a recycled course cell.
            convertView.findViewById (R.id.flag).setVisibility (View.GONE);
            convertView.findViewById (R.id.upload).setVisibility (View.GONE);
            convertView.findViewById (R.id.push).setVisibility (View.GONE);
            convertView.findViewById (R.id.deleteButton).setVisibility (View.GONE);
            return;
        }
        title.setText (item.getName ());
        duration.setText (formatDuration (item.getDuration ()));
        createTime.setText (item.getCreateDatetime ());
        // Local cover written by CanvasActivity's save(); when the file is missing, the image view
        // is left as it was.
        File coverFile = new File (SDCard.getInstance (this.context).path () + Config.DATA_PATH + item.getId () + "/cover.png");
        if (coverFile.exists ())
        {
            aQuery.id (cover).image (coverFile, this.CELL_WIDTH);
        }
        ImageView flag = (ImageView)convertView.findViewById (R.id.flag);
        // Uploaded courses show a flag whose icon tells public from private; upload and push swap
        // visibility on the same test.
        flag.setVisibility (item.isUploaded () ? View.VISIBLE : View.GONE);
        flag.setImageResource (item.isPublic () ? R.drawable.ic_public_flag : R.drawable.ic_private_flag);
        showButton (convertView, R.id.upload, !item.isUploaded (), new View.OnClickListener ()
        {
            public void onClick (View v)
            {
                delegate.didClickedUpload (item.getId ());
            }
        });
        showButton (convertView, R.id.push, item.isUploaded (), new View.OnClickListener ()
        {
            public void onClick (View v)
            {
                delegate.didClickedPush (item);
            }
        });
        // Only the cell at deleteButtonPosition shows its delete button.
        showButton (convertView, R.id.deleteButton, position == this.deleteButtonPosition, new View.OnClickListener ()
        {
            public void onClick (View v)
            {
                delegate.didClickedRemove (item.getId ());
            }
        });
    }

    /**
     * The listener is set on every bind, since a recycled cell would otherwise keep the previous
     * item's.
     */
    private void showButton (View cell, int id, boolean visible, View.OnClickListener listener)
    {
        View button = cell.findViewById (id);
        button.setVisibility (visible ? View.VISIBLE : View.GONE);
        button.setOnClickListener (listener);
    }

    private static String formatDuration (int seconds)
    {
        // Seconds as mm:ss, e.g. 125 gives 02:05.
        return String.format ("%02d:%02d", seconds / 60, seconds % 60);
    }
}
