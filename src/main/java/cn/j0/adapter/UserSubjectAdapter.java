/*
 * Drives a navigable list of subjects and their knowledge-point tree, read once in the constructor
 * from a JSON file under the path that SDCard returns. Top-level rows come from the "subject"
 * array. Choosing a subject reads the "kp"+subjectId array and shows the entries whose parent
 * matches the current node, optionally headed by a back row. Navigation happens inside each row's
 * touch listener: it updates subjectId and subSubjectId, reports the choice to the delegate and
 * swaps showingDataList. Every shown row is a JSONObject with id and name, plus a type that
 * decides where a tap leads.
 */
package cn.j0.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j0.R;
import cn.j0.config.Config;
import cn.j0.util.SDCard;
import cn.j0.util.UI;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSubjectAdapter extends BaseAdapter
{
    
    /**
     * didSelectSubject fires when a row is released, unless it is a plain back row.
     * didAddButtonClicked fires when a row's add button is released.
     */
    public interface SubjectAdapterDelegate
    {
        public void didSelectSubject (int subjectId, String subjectName);
        public void didAddButtonClicked (int subjectId, String subjectName);
    }
    
    /**
     * Row type codes are stored under "type". Entries taken from the kp arrays keep whatever type
     * the file gives them. In the tap handler, every value other than 1 and 3 falls into the
     * drill-down branch, TYPE_BACK included.
     */
    private final int TYPE_BACK_TO_TOP = 1;
    private final int TYPE_BACK = 2;
    private final int TYPE_SUBJECT = 3;
    private Context context;
    /**
     * subjectId chooses which kp array is read. subSubjectId is the node whose children are shown,
     * with 0 meaning the subject's top level.
     */
    private long subjectId;
    private long subSubjectId;
    /**
     * These start empty, so a failed read in the constructor leaves zero rows rather than null
     * fields.
     */
    private JSONArray dataList = new JSONArray ();
    private JSONObject subjectData = new JSONObject ();
    private LinkedList<JSONObject> showingDataList = new LinkedList<JSONObject> ();
    private SubjectAdapterDelegate delegate;
    private boolean showAddButton;
    private boolean showBackButton;
    /**
     * Both flags only affect lists built later by findSubSubjects, where they decide whether a
     * back row is prepended.
     */
    private boolean canBackToAllSujects;
    
    public void setCanBackToAllSujects (boolean canBackToAllSujects)
    {
        this.canBackToAllSujects = canBackToAllSujects;
    }

    public void setShowBackButton (boolean showBackButton)
    {
        this.showBackButton = showBackButton;
    }

    public UserSubjectAdapter (Context context, long subjectId, SubjectAdapterDelegate delegate)
    {
        this.context = context;
        this.subjectId = subjectId;
        this.delegate = delegate;
        
        try
        {
            // The whole file is copied into a UTF-8 string before parsing. On an IO or JSON
            // failure the stack trace is printed and the empty defaults remain.
            String subjectFilePath = SDCard.getInstance (this.context).path () + Config.USER_SUBJECT_FILE_PATH;
            InputStream is;
            is = new FileInputStream (subjectFilePath);
            StringWriter writer = new StringWriter ();
            IOUtils.copy (is, writer, "utf-8");
            is.close ();
            
            String subjectDataString = writer.toString ();
            
            this.subjectData = new JSONObject (subjectDataString);
            this.dataList = subjectData.getJSONArray ("subject");
            // When parsing succeeds, the first level shown is the subject list, whatever subjectId
            // was passed.
            this.showingDataList = this.findAllSubjects ();
            
        }
        catch (IOException e)
        {
            e.printStackTrace ();
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
    }
    
    public void showAllSubjects ()
    {
        // Resetting both ids also clears the add-button hiding rule in getView and the kp array
        // choice for the next drill-down.
        this.subjectId = 0;
        this.subSubjectId = 0;
        this.showingDataList = this.findAllSubjects ();
        this.notifyDataSetChanged ();
    }
    
    /**
     * Forces the back flag on and shows the top level of the given subject. A back row appears
     * there only when canBackToAllSujects is set, because findSubSubjects adds a parent back row
     * only below level 0.
     */
    public void showSubSubjectsWithSubjectId (long subjectId)
    {
        this.showBackButton = true;
        this.subjectId = subjectId;
        this.subSubjectId = 0;
        this.showingDataList = this.findSubSubjects (this.subSubjectId);
        this.notifyDataSetChanged ();
    }
    
    /**
     * Returns 0 when the row has no readable id, and getSubjectName returns an empty string in the
     * same case. An index outside the list throws.
     */
    public int getSubjectId (int index)
    {
        int kpId = 0;
        try
        {
            kpId = this.showingDataList.get (index).getInt ("id");
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
        return kpId;
    }
    
    public String getSubjectName (int index)
    {
        String kpName = "";
        try
        {
            kpName = this.showingDataList.get (index).getString ("name");
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
        return kpName;
    }
    
    @Override
    public int getCount ()
    {
        return this.showingDataList.size ();
    }
    
    @Override
    public Object getItem (int index)
    {
        return null;
    }
    
    @Override
    public long getItemId (int index)
    {
        return 0;
    }
    
    @Override
    public View getView (final int position, View convertView, ViewGroup parent)
    {
        TextView categoryView;
        ImageButton add;
        if (convertView == null)
        {
            // Each row is a RelativeLayout with the text at child 0 and the add button at child 1;
            // the recycling branch below relies on this order.
            RelativeLayout tempView = new RelativeLayout (this.context);
            // The text starts 100 dip wide, pinned left and centred vertically; its width is set
            // again on every bind.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (UI.dip2px (this.context, 100), RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule (RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule (RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            categoryView = new TextView (this.context);
            categoryView.setTextSize (14);
            categoryView.setPadding (5, 5, 5, 5);
            categoryView.setTextColor (this.context.getResources ().getColor (R.color.tool_bar_color));
            categoryView.setMinHeight (UI.dip2px (this.context, 40));
            categoryView.setEllipsize (TextUtils.TruncateAt.END);
            categoryView.setGravity (Gravity.CENTER_VERTICAL);
            categoryView.setLayoutParams (params);
            categoryView.setOnTouchListener (new View.OnTouchListener ()
            {
                @Override
                public boolean onTouch (View v, MotionEvent event)
                {
                    // The position comes from the view tag, which is rewritten on every bind, so
                    // it follows the row when the view is recycled.
                    final int pos = (Integer)v.getTag ();
                    if (event.getAction () == MotionEvent.ACTION_DOWN)
                    {
                        // A pressed row turns light gray; cancel, scroll, hover or move restores
                        // white, so dragging the list leaves no highlight.
                        v.setBackgroundColor (Color.LTGRAY);
                    }
                    else if (event.getAction () == MotionEvent.ACTION_CANCEL ||
                             event.getAction () == MotionEvent.ACTION_SCROLL ||
                             event.getAction () == MotionEvent.ACTION_HOVER_MOVE ||
                             event.getAction () == MotionEvent.ACTION_MOVE)
                    {
                        v.setBackgroundColor (Color.WHITE);
                    }
                    else if (event.getAction () == MotionEvent.ACTION_UP)
                    {
                        // Release performs the navigation. Example with canBackToAllSujects and
                        // showBackButton set, and kp entries A (id 5, empty parent, type neither 1
                        // nor 3) and B (id 9, parent "5"). Tapping the subject shows [back-to-top,
                        // A]. Tapping A sets subSubjectId 5 and shows [back with id 0, B]. Tapping
                        // that back row sets subSubjectId 0 and shows [back-to-top, A] again,
                        // without calling the delegate.
                        v.setBackgroundColor (Color.WHITE);
                        final int id = getSubjectId (pos);
                        int type = 0;
                        try
                        {
                            // A row without a readable type counts as 0 and is handled as a
                            // drill-down.
                            type = showingDataList.get (pos).getInt ("type");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace ();
                        }
                        LinkedList<JSONObject> tempList;
                        if (type == TYPE_SUBJECT)
                        {
                            subjectId = id;
                            subSubjectId = 0;
                            tempList = findSubSubjects (subSubjectId);
                        }
                        else if (type == TYPE_BACK_TO_TOP)
                        {
                            subjectId = 0;
                            subSubjectId = 0;
                            tempList = findAllSubjects ();
                        }
                        else
                        {
                            subSubjectId = id;
                            tempList = findSubSubjects (subSubjectId);
                        }
                        // The delegate runs before showingDataList is replaced, so getSubjectName
                        // still reads the tapped row.
                        if (type != TYPE_BACK)
                        {
                            delegate.didSelectSubject (id, getSubjectName (pos));
                        }
                        // Lists of one row or fewer are not shown, and the current level stays on
                        // screen. The ids set above are still kept.
                        if (tempList.size () > 1)
                        {
                            showingDataList = tempList;
                            notifyDataSetChanged ();
                        }
                    }
                    // Returning true consumes every event, so the listener receives the whole
                    // gesture through ACTION_UP.
                    return true;
                }
            });
            
            tempView.addView (categoryView);
            
            RelativeLayout.LayoutParams staticParams = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            staticParams.addRule (RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            add = new ImageButton (this.context);
            add.setImageResource (R.drawable.add_subject);
            add.setScaleType (ImageView.ScaleType.CENTER);
            add.setBackgroundColor (Color.TRANSPARENT);
            add.setLayoutParams (staticParams);
            add.setOnTouchListener (new View.OnTouchListener ()
            {

                @Override
                public boolean onTouch (View v, MotionEvent event)
                {
                    // Only a release triggers the add callback; every other event is consumed with
                    // no effect.
                    if (event.getAction () == MotionEvent.ACTION_UP)
                    {
                        delegate.didAddButtonClicked (getSubjectId (position), getSubjectName (position));
                    }
                    return true;
                }
            });
            tempView.addView (add);
            convertView = tempView;
        }
        else
        {
            categoryView = (TextView)((RelativeLayout)convertView).getChildAt (0);
            add = (ImageButton)((RelativeLayout)convertView).getChildAt (1);
        }
        // The tag is refreshed on each bind, because the text's touch listener reads it to find
        // its row.
        categoryView.setTag (position);
        // With the add button shown, the text keeps a 100 dip width; otherwise it fills the whole
        // row.
        if (showAddButton)
        {
            add.setVisibility (View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)categoryView.getLayoutParams ();
            params.width = UI.dip2px (this.context, 100);
            categoryView.setLayoutParams (params);
        }
        else
        {
            add.setVisibility (View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)categoryView.getLayoutParams ();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            categoryView.setLayoutParams (params);
        }
        try
        {
            // Any row whose id equals subjectId hides its add button but keeps its space, since an
            // INVISIBLE view still takes part in layout.
            if (this.showingDataList.get (position).getLong ("id") == this.subjectId)
            {
                add.setVisibility (View.INVISIBLE);
            }
            categoryView.setText (this.showingDataList.get (position).getString ("name"));
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
        return convertView;
    }
    
    /**
     * Maps each entry of the "subject" array to a row whose id comes from subjectId, whose name
     * comes from subjectName, and whose type is TYPE_SUBJECT. A parse error stops the loop and
     * returns the rows built so far.
     */
    private LinkedList<JSONObject> findAllSubjects ()
    {
        LinkedList<JSONObject> tempList = new LinkedList<JSONObject> ();
        try
        {
            final int length = this.dataList.length ();
            for (int i = 0; i < length; i++)
            {
                final JSONObject tempObject = this.dataList.getJSONObject (i);
                Map<String, Object> dataMap = new HashMap<String, Object> (4);
                dataMap.put ("id", tempObject.getInt ("subjectId"));
                dataMap.put ("name", tempObject.getString ("subjectName"));
                dataMap.put ("type", TYPE_SUBJECT);
                JSONObject resultObject = new JSONObject (dataMap);
                tempList.add (resultObject);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
        return tempList;
    }
    
    /**
     * Returns the children of subSubjectId within the current subject's kp array, in file order.
     * An empty parent string means a top-level entry, treated as parent 0. While scanning, the
     * entry whose id equals subSubjectId supplies parentId, which becomes the back row's id so
     * that tapping it climbs one level.
     */
    private LinkedList<JSONObject> findSubSubjects (long subSubjectId)
    {
        LinkedList<JSONObject> tempList = new LinkedList<JSONObject> ();
        int parentId = 0;
        try
        {
            // If the subject has no kp array, the exception is printed and an empty list is
            // returned. After an error partway through, the rows collected so far are returned
            // without a back row.
            final JSONArray subjects = this.subjectData.getJSONArray ("kp" + this.subjectId);
            final int length = subjects.length ();
            for (int i = 0; i < length; i++)
            {
                final JSONObject tempObject = subjects.getJSONObject (i);
                String parent = tempObject.getString ("parent");
                int pId = 0;
                if (parent != null && !"".equals (parent))
                {
                    pId = tempObject.getInt ("parent");
                }
                if (pId == subSubjectId)
                {
                    tempList.add (tempObject);
                }
                if (tempObject.getLong ("id") == subSubjectId)
                {
                    parentId = pId;
                }
            }
            // At level 0 only the return-to-all-subjects row can be added. Below it, only the
            // parent back row can, and only when showBackButton is set. Either row goes at the
            // head of the list.
            if (subSubjectId == 0 && this.canBackToAllSujects)
            {
                Map<String, Object> dataMap = new HashMap<String, Object> (4);
                dataMap.put ("id", 0);
                dataMap.put ("name", "《 返回");
                dataMap.put ("type", TYPE_BACK_TO_TOP);
                tempList.add (0, new JSONObject (dataMap));
            }
            else if (this.showBackButton && subSubjectId != 0)
            {
                Map<String, Object> dataMap = new HashMap<String, Object> (4);
                dataMap.put ("id", parentId);
                dataMap.put ("name", "《 返回");
                dataMap.put ("type", TYPE_BACK);
                tempList.add (0, new JSONObject (dataMap));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace ();
        }
        return tempList;
    }
    
}
