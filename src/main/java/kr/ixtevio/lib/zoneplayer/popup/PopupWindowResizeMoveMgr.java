package kr.ixtevio.lib.zoneplayer.popup;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

public class PopupWindowResizeMoveMgr {

    private Context mParentContext;
    private WindowManager.LayoutParams mParams;

    final int NONE = 0;
    final int DRAG = 1;
    final int ZOOM = 2;
    private int mode;
    private boolean mMove;
    private int mWidth;
    private int mHeight;
    private double startX;
    private double startY;
    private double oldDist;
    private double newDist;

    private Point rectCenterPoint;

    private ResizeMoveMgrListener mListener;

    private int defaultWidth;
    private int defaultHeight;

    private View parentView;

    int videoWidth;
    int videoHeight;

    public PopupWindowResizeMoveMgr(View view, int videoWidth, int videoHeight, ResizeMoveMgrListener listener) {
        mListener = listener;
        mParentContext = null;

        startX = 0;
        startY = 0;
        oldDist = 1;
        newDist = 1;
        rectCenterPoint = null;
        mWidth = 0;
        mHeight = 0;
        defaultWidth = 0;
        defaultHeight = 0;

        mode = NONE;
        mMove = false;

        parentView = view;

        mParentContext = view.getContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ConfigurationManager.getWindowPlayer(getContext())) {
                // In window-player mode the overlay covers the whole screen and takes focus;
                // otherwise it wraps its content and is not focusable, so touches outside it reach
                // the windows underneath.
                mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.RGBA_8888);
            } else {
                mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
            }
        } else {
            mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
        }

        // With left and top gravity, params x and y are the window's top-left corner in screen
        // pixels, which centerPointToParamsRect relies on.
        mParams.gravity = Gravity.LEFT | Gravity.TOP;

        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        defaultPopupSize();
    }

    public WindowManager.LayoutParams getLayoutParam() {
        return mParams;
    }

    private int getFitWidth() {
        return getScreenWidth();
    }

    private int getFitHeight() {
        return getScreenHeight();
    }

    private int getDefaultWidth() {
        if (defaultWidth > 0)
            return defaultWidth;

        // Half of the longer screen side, so the default popup is the same size in portrait and
        // landscape; e.g. on a 1080x1920 screen it is 960 wide.
        int maxSize = Math.max(getScreenWidth(), getScreenHeight());
        // Stays 0 when no display is available, so the result is cached only once a real size is
        // known.
        if (maxSize > 0 && (maxSize / 2) > defaultWidth)
            defaultWidth = maxSize / 2;

        return defaultWidth;
    }

    private int getDefaultHeight() {
        if (defaultHeight > 0)
            return defaultHeight;

        if (videoWidth > 0 && videoHeight > 0) {
            // Height follows the video aspect ratio; e.g. a 1280x720 video and a 960 width gives
            // 540.
            defaultHeight = (int) (getDefaultWidth() * ((float) videoHeight / (float) videoWidth));
        } else {
            // Without a known video size a ratio of 0.56 is used, close to 16:9; e.g. 960 wide
            // gives 537.
            defaultHeight = (int) (getDefaultWidth() * 0.56f);
        }

        return defaultHeight;
    }

    private void defaultPopupSize() {

        if (ConfigurationManager.getWindowPlayer(getContext())) {
            mWidth = getFitWidth();
            mHeight = getFitHeight();
        } else {
            mWidth = getDefaultWidth();
            mHeight = getDefaultHeight();
        }

        mParams.width = mWidth;
        mParams.height = mHeight;


        Point displaySize = getDisplaySize();
        if (displaySize != null) {
            // The window starts centred on the display. With no display the centre stays null, and
            // the drag and range code would then throw.
            rectCenterPoint = new Point(displaySize.x / 2, displaySize.y / 2);
            resizePopupPlayView();
        }
    }

    private Context getContext() {
        return mParentContext;
    }

    private Display getDisplay() {

        Context context = getContext();
        if (context == null)
            return null;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null)
            return wm.getDefaultDisplay();

        return null;
    }

    private Point getDisplaySize() {
        Display display = getDisplay();
        if (display == null)
            return null;

        Point size = new Point();
        display.getSize(size);

        return size;
    }

    private int getScreenWidth() {
        Point size = getDisplaySize();
        if (size == null)
            return 0;

        return size.x;
    }

    private int getScreenHeight() {
        Point size = getDisplaySize();
        if (size == null)
            return 0;

        return size.y;
    }

    public void touchDown(MotionEvent ev) {
        startX = ev.getRawX();
        startY = ev.getRawY();
        mode = DRAG;
    }

    public void touchPointerDown(MotionEvent ev) {
        mode = ZOOM;
        // 줌 이벤트 처리
        newDist = spacing(ev);
        oldDist = spacing(ev);
    }

    public void touchPointerUp(MotionEvent ev) {
        mode = NONE;
    }

    public void touchUp(MotionEvent ev) {

        // The listener gets the mode from before the reset, so it can tell whether the touch that
        // ended was a drag or a zoom.
        if (mListener != null)
            mListener.onEvent(ev, mode, mWidth, mHeight);

        mode = NONE;

        mMove = false;
    }

    public void touchMove(MotionEvent event) {
        if (DRAG == mode) {
            int deltaX = (int) (event.getRawX() - startX);
            int deltaY = (int) (event.getRawY() - startY);

            // The centre is copied first, so the move flag is only set when the finger actually
            // moved the window.
            Point previousCenter = new Point(rectCenterPoint);
            rectCenterPoint.x = rectCenterPoint.x + deltaX;
            rectCenterPoint.y = rectCenterPoint.y + deltaY;

            if (!rectCenterPoint.equals(previousCenter))
                mMove = true;

            // The start point is reset on every move, so each event moves the window by the change
            // since the previous event, not since touch down.
            startX = event.getRawX();
            startY = event.getRawY();

            checkMovingRange();
            resizePopupPlayView();

        } else if (ZOOM == mode) {
            newDist = spacing(event);

            // 줌 인
            if (newDist - oldDist > 3f) {
                if (!isLimitWidth(mWidth) && !isLimitHeight(mHeight)) {
                    // Zoom-in grows width and height by the same factor 1 + |Δdist| / diagonal, so
                    // the aspect ratio holds; e.g. a 600x338 window (diagonal about 689) and a
                    // 69px finger spread gives a factor of about 1.1, so about 660x371.
                    double zoomChange = Math.sqrt((((newDist - oldDist) * (newDist - oldDist)) / (double) ((mHeight * mHeight) + (mWidth * mWidth))));
                    double heightZoom = (zoomChange + 1) * (double) mHeight;
                    int widthZoom = (int) ((zoomChange + 1) * (double) mWidth);

                    oldDist = newDist;
                    mHeight = (int) heightZoom;
                    mWidth = widthZoom;

                    checkMovingRange();
                    resizePopupPlayView();
                }

                // 줌 아웃
            } else if (oldDist - newDist > 3f) {
                // Zoom-out uses the negated factor, so a pinch larger than the diagonal would give
                // a zero or negative size; checkZoomOutRange lifts it back to the default size.
                double zoomChange = -Math.sqrt((((newDist - oldDist) * (newDist - oldDist)) / (double) ((mHeight * mHeight) + (mWidth * mWidth))));
                double heightZoom = (zoomChange + 1) * (double) mHeight;
                int widthZoom = (int) ((zoomChange + 1) * (double) mWidth);

                oldDist = newDist;
                mHeight = (int) heightZoom;
                mWidth = widthZoom;

                checkZoomOutRange();
                resizePopupPlayView();
            }
        }
    }

    /**
     * The default size is the smallest size; width and height are clamped separately, so clamping
     * one edge can change the aspect ratio.
     */
    public void checkZoomOutRange() {
        if (getDefaultWidth() >= mWidth) {
            mWidth = getDefaultWidth();
        }

        if (getDefaultHeight() >= mHeight) {
            mHeight = getDefaultHeight();
        }
    }

    public void checkMovingRange() {

        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();

        // Here the window is capped at the screen edge. The other side is rebuilt from the default
        // aspect ratio, so a capped window keeps its default shape instead of its current one.
        if (isLimitWidth(mWidth)) {
            mWidth = screenWidth;
            mHeight = (int) (screenWidth * ((double) getDefaultHeight() / (double) getDefaultWidth()));
        }

        if (isLimitHeight(mHeight)) {
            mHeight = screenHeight;
            mWidth = (int) (screenHeight * ((double) getDefaultWidth() / (double) getDefaultHeight()));
        }

        // The edges are taken from the capped size, so a window grown past the screen lands on it.
        int halfWidth = mWidth / 2;
        int halfHeight = mHeight / 2;

        int top = rectCenterPoint.y - halfHeight;
        int left = rectCenterPoint.x - halfWidth;
        int right = rectCenterPoint.x + halfWidth;
        int bottom = rectCenterPoint.y + halfHeight;

        // Left and top are checked before right and bottom, so a window wider or taller than the
        // screen ends up pinned to the right or bottom edge.
        if (left < 0)
            rectCenterPoint.x = halfWidth;

        if (top < 0)
            rectCenterPoint.y = halfHeight;

        if (right > screenWidth)
            rectCenterPoint.x = screenWidth - halfWidth;

        if (bottom > screenHeight)
            rectCenterPoint.y = screenHeight - halfHeight;
    }

    public void centerPointToParamsRect() {

        // Params are not updated with a zero or negative size.
        if (mWidth <= 0 || mHeight <= 0)
            return;

        mParams.x = rectCenterPoint.x - (mWidth / 2);
        mParams.y = rectCenterPoint.y - (mHeight / 2);

        mParams.width = mWidth;
        mParams.height = mHeight;
    }

    // 가로 사이즈가 전체 스크린 이상 일때
    public boolean isLimitWidth(int width) {
        return getScreenWidth() <= width;
    }

    // 세로 사이즈가 전체 스크린 이상 일때
    public boolean isLimitHeight(int height) {
        return getScreenHeight() <= height;
    }

    // 팝업 화면에 사이즈를 적용 한다.
    public void resizePopupPlayView() {
        // updateViewLayout throws if parentView is not attached to the window manager; the error
        // is only logged.
        try {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                centerPointToParamsRect();
                wm.updateViewLayout(parentView, mParams); // 뷰 업데이트
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface ResizeMoveMgrListener {
        void onEvent(MotionEvent motionEvent, int mode, int width, int height);
    }

    // 두 손가락 터치 시 두 터치 지점 간의 거리 구하기
    private double spacing(MotionEvent event) {
        // Pointer indexes 0 and 1 must both exist, so this is only called while at least two
        // fingers are down.
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        return Math.sqrt(x * x + y * y);
    }
}
