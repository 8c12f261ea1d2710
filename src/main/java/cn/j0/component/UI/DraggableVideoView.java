/*
 * Shows one video inside a relative layout and lets the user drag it with one finger and resize it
 * with a pinch, passing each phase to a delegate. The video's position and size live only in the
 * VideoView's layout params: margins hold the top-left corner and width/height hold the size, and
 * frame, setFrame, containsPoint and the gesture handlers all read or write them. onTouch sorts
 * incoming events by pointer count, moving the margins itself or handing move events to a
 * ScaleGestureDetector that rewrites the size. Playback state can be saved and later restored with
 * saveVideoStatus then resumeVideoStatus, and setDisabled turns off touch handling and the prepare
 * and completion callbacks.
 */
package cn.j0.component.UI;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * * 1、控制不同手势的操作 
 * 1个finger：抬起，停止Move操作 滑动，平移 
 * 2个finger：缩放
 * 
 */
public class DraggableVideoView extends RelativeLayout implements View.OnTouchListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        ScaleGestureDetector.OnScaleGestureListener {

    // 代理
    private DraggableVideoViewDelegate delegate;

    public void setDelegate(DraggableVideoViewDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean isEdit) {
        this.disabled = isEdit;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getzIndex() {
        return zIndex;
    }

    public void setzIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    /**
     * Safe to call more than once, and does nothing if the VideoView was never created.
     */
    public void release() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    public void setCurrentPlaybackTime(int time) {
        videoView.seekTo(time);
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public void pause() {
        videoView.pause();
    }

    public void play() {
        videoView.start();
    }

    /**
     * 恢复播放状态
     */
    public void resumeVideoStatus() {
        // Acts only after saveVideoStatus, so each save allows one restore; the URI is set again
        // before seeking to the saved millisecond position.
        if (needResume) {
            videoView.setVideoURI(Uri.parse(url));
            videoView.seekTo(currPosition);
            needResume = false;
        }
    }

    public void saveVideoStatus() {
        currPosition = currentPlaybackTime();
        needResume = true;
    }
    
    public Bitmap getCurrentThumbnail() {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(url);
        // getFrameAtTime 以微秒为单位
        Bitmap bmpOri = media.getFrameAtTime(currentPlaybackTime() * 1000L);
        try {
            media.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bmpNew = null;
        // If no frame could be read the method returns null; otherwise the frame is scaled to the
        // on-screen width and height, for example a 1920x1080 frame shown at 400x225 comes back as
        // 400x225.
        if (bmpOri != null) {
            int[] frame = frame();
            bmpNew = Bitmap.createScaledBitmap(bmpOri, frame[2], frame[3], true);
        }
        return bmpNew;
    }

    public boolean writeToFile(String des) {
        boolean b = true;

        try {
            // Treats the stored url as a local file path and copies it byte for byte; any
            // IOException is printed and reported as false.
            FileUtils.copyFile(new File(url), new File(des));
        } catch (IOException e) {
            e.printStackTrace();
            b = false;
        }

        return b;
    }

    public int currentPlaybackTime() {
        return videoView.getCurrentPosition();
    }

    public int duration() {
        // Filled in by onPrepared, so it stays 0 until the player is prepared while the view is
        // enabled.
        return duration;
    }

    /**
     * 是否在区域内
     * 
     * @param pf
     */
    public boolean containsPoint(PointF pf) {
        int[] frame = frame();

        // Bounds are inclusive on all sides: with frame [10, 20, 100, 50], the point (110, 70)
        // counts as inside and (111, 70) does not.
        return pf.x >= frame[0] && pf.y >= frame[1] && pf.x <= frame[0] + frame[2] && pf.y <= frame[1] + frame[3];
    }

    /**
     * 当前可视区域
     */
    public int[] frame() {
        // Returns left, top, width, height in that order, read from the margins and size of the
        // layout params rather than from the view's measured bounds.
        LayoutParams lp = (LayoutParams) videoView.getLayoutParams();
        int[] frame = new int[4];
        frame[0] = lp.leftMargin;
        frame[1] = lp.topMargin;
        frame[2] = lp.width;
        frame[3] = lp.height;

        return frame;
    }

    /**
     * Expects the same four-element order that frame returns.
     */
    public void setFrame(int[] frame) {
        LayoutParams lp = (LayoutParams) videoView.getLayoutParams();
        lp.leftMargin = frame[0];
        lp.topMargin = frame[1];
        lp.width = frame[2];
        lp.height = frame[3];
        videoView.setLayoutParams(lp);
    }

    private boolean disabled; // 禁用事件
    private boolean saved;
    private boolean needResume;
    private int currPosition; // 当前播放视频时间
    private int duration; // 播放总时间
    private int pid;
    private int zIndex; // 混合Z序
    private String url; // 视频地址
    private String name;
    private String extendName;
    private VideoView videoView;

    /**
     * Offset from the finger's raw screen position to the video's top-left margin, taken at
     * ACTION_DOWN so the video keeps the same grab point while dragging.
     */
    private int _xDelta;
    private int _yDelta;
    /**
     * Working width and height while a pinch is in progress, loaded from the layout params in
     * onScaleBegin.
     */
    private int mW;
    private int mH;
    /**
     * Counts extra fingers beyond the first; any value of 1 or more sends move events to the scale
     * detector instead of dragging.
     */
    private int pointerCount;
    private ScaleGestureDetector mScaleGestureDetector;

    public DraggableVideoView(Activity activity, String url, int w, int h) {
        super(activity);

        // 视频以外的触摸透传给下一层
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves touches on the container unhandled, so only touches on
                // the video itself reach onTouch.
                return false;
            }
        });

        // 初始化参数
        this.url = url;

        // 添加视频播放Video
        videoView = new VideoView(activity);
        Display d = activity.getWindowManager().getDefaultDisplay();
        LayoutParams lp = new LayoutParams(w, h);
        // Centers the video on the display: with a 1080-pixel-wide display and w = 400, the left
        // margin is 540 - 200 = 340.
        lp.setMargins(d.getWidth() / 2 - w / 2, d.getHeight() / 2 - h / 2, 0, 0);
        videoView.setLayoutParams(lp);
        videoView.setVideoURI(Uri.parse(url));
        addView(videoView);

        // 显示第一帧
        videoView.seekTo(1);

        // 设置调度器
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);

        // 用户操作事件
        videoView.setOnTouchListener(this);
        mScaleGestureDetector = new ScaleGestureDetector(activity, this);
    }

    /***** 影片回调 *****/

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (!isDisabled()) {
            // Only an enabled view records duration and reports loading.
            duration = mp.getDuration();
            if (delegate != null) {
                delegate.moviePlayerDidLoaded(this);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (!isDisabled()) {
            if (delegate != null) {
                delegate.moviePlayerDidPlaybackDone(this);
            }
        }
    }

    /***** 移动，缩放 *****/

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean done = true;
        if (isDisabled()) {
            // A disabled view still consumes the event, so nothing under it receives the touch
            // either.
            return done;
        }

        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            LayoutParams lParams = (LayoutParams) videoView.getLayoutParams();
            // Example: left margin 100 and a touch at raw X 150 store 50; moving the finger to 180
            // later sets the left margin to 130.
            _xDelta = X - lParams.leftMargin;
            _yDelta = Y - lParams.topMargin;
            if (delegate != null) {
                delegate.moviePlayerBeginDragging(this);
            }
            break;
        case MotionEvent.ACTION_UP:
            // Lifting the last finger resets the count, so the next single-finger gesture drags
            // again.
            pointerCount = 0;
            if (delegate != null) {
                delegate.moviePlayerEndDragging(this);
            }
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            pointerCount++;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            pointerCount--;
            break;
        case MotionEvent.ACTION_MOVE:
            if (pointerCount >= 1) {
                mScaleGestureDetector.onTouchEvent(event);
                // While pinching, move events are given to the scale detector and reported as
                // unhandled.
                return false;
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            layoutParams.leftMargin = X - _xDelta;
            layoutParams.topMargin = Y - _yDelta;
            videoView.setLayoutParams(layoutParams);
            break;
        }

        return done;
    }

    /**
     * 对手势的监控 处理动作
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The compound assignment casts the float product back to int, truncating it: 200 * 1.05
        // gives 210, but 100 * 1.004 stays 100.
        mW *= detector.getScaleFactor();
        mH *= detector.getScaleFactor();

        LayoutParams lParams = (LayoutParams) videoView.getLayoutParams();
        lParams.width = mW;
        lParams.height = mH;

        // Sets the surface to the new size as well as the layout so the video surface is resized
        // along with the view.
        videoView.getHolder().setFixedSize(mW, mH);
        videoView.setLayoutParams(lParams);

        return true;
    }

    /**
     * 手势开始
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        LayoutParams lParams = (LayoutParams) videoView.getLayoutParams();
        mW = lParams.width;
        mH = lParams.height;
        // Applies the first scale factor at once, so the size changes as soon as the pinch is
        // detected.
        onScale(detector);
        if (delegate != null) {
            delegate.moviePlayerBeginPinching(this);
        }
        return true;
    }

    /**
     * 手势结束
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (delegate != null) {
            delegate.moviePlayerEndPinching(this);
        }
    }

    /** 代理 */
    public interface DraggableVideoViewDelegate {
        public boolean moviePlayerCanBeEdit(DraggableVideoView player);

        public void moviePlayerDidLoaded(DraggableVideoView player);

        public void moviePlayerDidPlaybackDone(DraggableVideoView player);

        public void moviePlayerBeginDragging(DraggableVideoView player);

        public void moviePlayerEndDragging(DraggableVideoView player);

        public void moviePlayerBeginPinching(DraggableVideoView player);

        public void moviePlayerEndPinching(DraggableVideoView player);
    }
}
