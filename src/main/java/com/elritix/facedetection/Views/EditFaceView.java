package com.elritix.facedetection.Views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.elritix.facedetection.Activity.ImageControlActivity;
import com.elritix.facedetection.Constants;
import com.elritix.facedetection.DataModel.CropModel;
import com.elritix.facedetection.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class EditFaceView extends View {
    private static final String TAG = "EditFaceView";
    private Matrix matrix = new Matrix(); //사진 이동, 회전 동작 시 비트맵에 미치는 영향을 필터링하는 규칙이다.
    private int rotateValue; //이미지 회전 각도
    private int mode = 0; //확대/축소 시 사용되는 모드 값이다.
    private static final int DRAG = 1; //이동 모드
    private static final int ZOOM = 2; //확대, 축소 모드
    private PointF start = new PointF();//화면 상의 좌표를 저장한다.
    private PointF mid = new PointF();//두 손가락의 화면 상의 중간 위치를 저장한다.
    private float oldDist = 1f; //두 손가락 길이를 저장한다.(핀치)
    private float beforeZoom = 1f; //이전 두 손가락 길이를 저장한다.
    private float mX, mY;
    private float[] curInfo = new float[9]; //현재 이미지행렬 값을 가져올 배열

    private Path mPath; //브러쉬 or Redo 시 기록된 path 저장
    private ArrayList<Pair<Path, Paint>> paths = new ArrayList<>(); //undo 시 필요한 pair를 담은 리스트 종류.
    private ArrayList<Pair<Path, Paint>> undoPaths = new ArrayList<>(); //redo 시 필요한 pair를 담은 리스트
    private Paint brushPaint, circlePaint, clipPaint; //브러쉬와 원, 선택된 이미지를 그리기 위함.
    private float brushRatio; //화면 비율 상대값
    private float viewGap;

    private Bitmap selBm; //사용자가 선택한 이미지
    private Bitmap originalBtmp; //밝기 조종을 위한 원래 이미지
    private Bitmap clipBm; //잘라진 이미지를 그릴 때 사용할 이미지
    private int selX = 100, selY = 100, brushScale = 20; //커서 위치와 브러쉬 크기
    private Path RoundPath = new Path(); //얼굴 이미지 자르기용. 얼굴검출 기능.
    private Canvas mCanvas;
    private Constants.EditorMode drawMode; //그리기모드 값이다.
    private ImageControlActivity activity;
    private float _canvasWidth, _canvasHeight; //화면의 크기값이다.

    public EditFaceView(Context context) {
        super(context);
        init();
    }

    public EditFaceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditFaceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() { //각종 초기화 메소드. Canvas 할 준비.
        // A clickable view makes super.onTouchEvent return true, so the MOVE and UP events of a
        // gesture keep reaching this view.
        setClickable(true);

        mPath = new Path();

        brushPaint = new Paint(); //선택된 부위를 그려주기 위한(evaluated color) Paint!
        brushPaint.setAntiAlias(true);
        brushPaint.setDither(true);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeWidth(brushScale * 2);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG); //커서가 될 흰색 원을 그려줄 Paint
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.STROKE);
        // brushRatio is still 0 here, so the width is 0, which Android draws as a one-pixel
        // hairline.
        circlePaint.setStrokeWidth(brushRatio * 4);

        clipPaint = new Paint(); //얼굴 자르기 완성된 얼굴 이미지 비트맵 그림을 위한 Paint
        // The mask overlay is drawn at alpha 80 of 255, so the photo stays visible under the red
        // selection.
        clipPaint.setAlpha(80); //투명도
    }

    /**
     * Only clears stroke history and refreshes the buttons; pixels already on clipBm stay.
     */
    public void setInit() { //이미지 교체 시 자잘한 변수들 초기화
        mPath.reset();
        paths.clear();
        undoPaths.clear();
        setActivityButtonState();
    }

    public void setActivity(Context context) { //현재 액티비티를 현재 뷰에서 할당하기 위함
        // The context must be an ImageControlActivity, or the cast throws ClassCastException.
        activity = (ImageControlActivity) context;
    }

    /**
     * Scales bm to the screen and creates a same-sized ARGB_4444 mask with its canvas. Touch, undo
     * and makeRoundFace rely on mCanvas, brushRatio and curInfo set here.
     */
    public void setBitmap(Canvas pCanvas, Bitmap bm) {
        selBm = bm;
        float wStart, scaleValue;

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {//세로 일때 기존 이미지 사이즈에서 비율을 이용해서 비트맵 사용 크기를 계산함.
            wStart = activity.getResources().getDisplayMetrics().widthPixels;
            // Portrait example: a 1080 px screen width and a 4000x3000 image give 1080 x 810.
            scaleValue = ((float) bm.getHeight() / (float) bm.getWidth());
            scaleValue *= wStart;
        } else { //가로라면 넓이를 기존 비트맵 넓이로 채워서 비트맵 할당하기
            wStart = activity.getResources().getDisplayMetrics().heightPixels;
            // Landscape example: a 1080 px screen height and a 4000x3000 image give 1080 x 1440.
            scaleValue = ((float) bm.getWidth() / (float) bm.getHeight());
            scaleValue *= wStart;
        }
        _canvasWidth = wStart;
        _canvasHeight = scaleValue;
        int w = (int) wStart;
        int h = (int) scaleValue;
        try {
            selBm = Bitmap.createScaledBitmap(bm, w, h, true); //히스토리 때문에 따로 할당
            // createScaledBitmap may return the same object when the size already matches.
            // Recycling it then would destroy the bitmap kept in selBm.
            if(selBm != bm){
                bm.recycle();
                bm = null;
            }
            // originalBtmp refers to the same bitmap as selBm. Brightness is always recomputed
            // from it, so changes do not stack.
            originalBtmp = selBm;
            clipBm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444); //클립을 그릴 비트맵 만들기
            if (pCanvas != null) { //히스토리 때, 유지되는 이미지 값이 있다면 그 캔버스를 이용해버린다.
                mCanvas = pCanvas;
            } else {
                mCanvas = new Canvas(); //아니면 새 캔버스.
            }
            mCanvas.setBitmap(clipBm); //Offscreen Canvas 다.
        } catch (Exception e) {
            if (bm != null) {
                bm.recycle();
            }
            if (originalBtmp != null) {
                originalBtmp.recycle();
                originalBtmp = null;
            }
            if (selBm != null) {
                selBm.recycle();
                selBm = null;
            }
            return;
        }

        // Sizes are relative to a 720 px reference: a 1080 px width gives brushRatio 1.5, and
        // brushScale 20 becomes 30. A later call first takes the last ratio back out.
        if (brushRatio > 0) brushScale = Math.round(brushScale / brushRatio);
        brushRatio = wStart / 720; //이미지 화면 비율
        brushScale *= brushRatio;

        // Scaling by 1 leaves the matrix unchanged. curInfo is filled only here, so every
        // screen-to-image conversion uses this snapshot.
        matrix.postScale(1f, 1f, 0f, 0f); //기본 배율을 적용한다.
        matrix.getValues(curInfo); //matrix의 값을 배열에다 넣게 된다. 배열 크기가 9라서 딱 맞다.
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before setBitmap there is no mask canvas or bitmap to draw.
        if (mCanvas == null) {
            return;
        }
        if (drawMode == Constants.EditorMode.Bright) {//밝기 조절 때는 그리기 없다.
            canvas.drawBitmap(selBm, matrix, null); //밝기 조절때도 used.(히스토리때문에를 위한 이유)
            return;
        }

        try {
            canvas.drawBitmap(selBm, matrix, null);//밝기 조절때도 used.(히스토리때문에를 위한 이유)
            // Strokes are replayed onto the mask every frame. That is how a redone path reappears,
            // and why setUndo must remove the pair and not only clear the canvas.
            for (Pair<Path, Paint> pair : paths) { //저장된 path들을 클립 캔버스에 다시 그려주는 과정이다.
                mCanvas.drawPath(pair.first, pair.second);
            }
            canvas.drawBitmap(clipBm, matrix, clipPaint); //clipbm을 그려준다. (Offscreen)
            canvas.drawCircle(selX, selY, brushScale * curInfo[Matrix.MSCALE_X], circlePaint); //하얀색 원을 그려줘서 이 곳이 선택됨을 나타낸다. 사이즈는 CurInfo의 X축값을 가져왔다.

        } catch (RuntimeException e) { //캔버스가 이미 사용중일 때.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = 0, y = 0;
        // The finger point is shifted by one brush radius, so the cursor circle sits off the
        // finger. 90 and 270 swap the axes and use viewGap for the non-square view. Any other
        // rotateValue leaves x and y at 0.
        if (rotateValue == 0) { //이미지를 회전 시켜 쓰든 아니든.
            x = event.getX() - brushScale * curInfo[Matrix.MSCALE_X];
            y = event.getY() - brushScale * curInfo[Matrix.MSCALE_X];
        } else if (rotateValue == 90) {
            x = event.getY() - brushScale * curInfo[Matrix.MSCALE_X] - viewGap;
            y = this.getWidth() - event.getX() + brushScale * curInfo[Matrix.MSCALE_X] + viewGap;
        } else if (rotateValue == 180) {
            x = this.getWidth() - event.getX() + brushScale * curInfo[Matrix.MSCALE_X];
            y = this.getHeight() - event.getY() + brushScale * curInfo[Matrix.MSCALE_X];
        } else if (rotateValue == 270) {
            x = this.getHeight() - event.getY() + brushScale * curInfo[Matrix.MSCALE_X] - viewGap;
            y = event.getX() - brushScale * curInfo[Matrix.MSCALE_X] + viewGap;
        }

        if (drawMode == Constants.EditorMode.Brush) { //붓 그리기 사용 시
            // ACTION_MASK strips the pointer index, so a second finger going down or up is
            // recognised.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    mode = DRAG;
                    // A new brush stroke drops the redo history.
                    undoPaths.clear();

                    brushPaint.setXfermode(null);
                    brushPaint.setColor(Color.RED);
                    brushPaint.setStrokeWidth(brushScale * 2);

                    // A copy is stored because brushPaint is later changed by the eraser, zoom and
                    // face fill. Each stroke keeps the color, mode and width it began with.
                    Paint p = new Paint(brushPaint);
                    // The pair holds the same Path object that this stroke is built into below.
                    // ACTION_UP and ACTION_POINTER_UP swap in a new Path, so the next reset does
                    // not wipe the stored stroke.
                    paths.add(new Pair<>(mPath, p)); //새로 그릴 때 이전 패스와 이전 페인트를 재활용 하기 위해 저장

                    mPath.reset();
                    // Screen to image: with scale 2 and translation 100, screen x 300 gives 300/2
                    // - 100/2 = 100.
                    x = x / curInfo[Matrix.MSCALE_X] - curInfo[Matrix.MTRANS_X] / curInfo[Matrix.MSCALE_X]; //화면 좌표를 이미지 좌표로 변환한다.
                    y = y / curInfo[Matrix.MSCALE_X] - curInfo[Matrix.MTRANS_Y] / curInfo[Matrix.MSCALE_X]; //Y 값도 마찬가지.
                    mPath.moveTo(x, y);
                    mX = x;
                    mY = y;
                }
                break;
                case MotionEvent.ACTION_UP:
                    if (mode == DRAG) {
                        // Ends the stroke at the last quad point and draws it straight onto the
                        // mask, so it shows before the next replay.
                        mPath.lineTo(mX, mY);
                        mCanvas.drawPath(mPath, brushPaint); //완성된 path를 클립 캔버스에 그린다.
                        mPath = new Path(); //initializing
                        setActivityButtonState();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN: //두 번째 손가락이 닿으면 확대/축소 모드
                    oldDist = spacing(event);
                    // Fingers closer than 10 px never enter ZOOM, which keeps the later division
                    // away from a tiny start distance.
                    if (oldDist > 10f) {
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (mode == ZOOM) {
                        // Detaches the path already stored in paths. The mode stays ZOOM, so the
                        // following ACTION_UP draws nothing.
                        mPath = new Path();
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    if (mode == DRAG) {
                        selX = (int) x;
                        selY = (int) y;
                        x = x / curInfo[Matrix.MSCALE_X] - curInfo[Matrix.MTRANS_X] / curInfo[Matrix.MSCALE_X]; //화면 좌표를 이미지 좌표로 변환한다.
                        y = y / curInfo[Matrix.MSCALE_X] - curInfo[Matrix.MTRANS_Y] / curInfo[Matrix.MSCALE_X]; //Y 값도 마찬가지.
                        float dx = Math.abs(x - mX);
                        float dy = Math.abs(y - mY);
                        // Moves under 4 image pixels on both axes are skipped.
                        if (dx >= 4 || dy >= 4) {
                            // Curves to the midpoint of the last two points, using the previous
                            // point as control, for a smooth line.
                            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                            mX = x;
                            mY = y;
                        }
                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            selX = (int) mid.x;
                            selY = (int) mid.y;
                            float tScale = (newDist / oldDist);
                            // Each MOVE grows or shrinks brushScale by (int)(2 * brushRatio) in
                            // the pinch direction, clamped between (int)(10 * brushRatio) and
                            // (int)(90 * brushRatio). With ratio 1.5 the step is 3 and the range
                            // is 15 to 135.
                            if (tScale > beforeZoom) {
                                beforeZoom = tScale;
                                brushScale += (int) (1 * 2 * brushRatio);
                                if (brushScale > (int) (90 * brushRatio)) {
                                    brushScale = (int) (90 * brushRatio);
                                }
                                brushPaint.setStrokeWidth(brushScale * 2);
                            } else if (tScale < beforeZoom) {
                                beforeZoom = tScale;
                                brushScale -= (int) (1 * 2 * brushRatio);
                                if (brushScale < (int) (10 * brushRatio)) {
                                    brushScale = (int) (10 * brushRatio);
                                }
                                brushPaint.setStrokeWidth(brushScale * 2);
                            }
                        }
                    }
                    break;
                }
            }
        } else if (drawMode == Constants.EditorMode.Eraser) { //지우개 그리기 사용 시
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    mode = DRAG;
                    // A new eraser stroke drops the redo history too.
                    undoPaths.clear();
                    // CLEAR makes the stroke turn mask pixels transparent, shrinking the
                    // selection.
                    brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    brushPaint.setStrokeWidth(brushScale * 2);

                    Paint p = new Paint(brushPaint);
                    paths.add(new Pair<>(mPath, p));

                    mPath.reset();
                    x = x / curInfo[Matrix.MSCALE_X] - curInfo[Matrix.MTRANS_X] / curInfo[Matrix.MSCALE_X]; //화면 좌표를 이미지 좌표로 변환한다.
                    y = y / curInfo[Matrix.MSCALE_X] - curInfo[Matrix.MTRANS_Y] / curInfo[Matrix.MSCALE_X]; //Y 값도 마찬가지.
                    mPath.moveTo(x, y);
                    mX = x;
                    mY = y;
                }
                break;
                case MotionEvent.ACTION_UP:
                    if (mode == DRAG) {
                        mPath.lineTo(mX, mY);
                        mCanvas.drawPath(mPath, brushPaint);
                        mPath = new Path();
                        setActivityButtonState();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (mode == ZOOM) {
                        mPath = new Path();
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    if (mode == DRAG) {
                        selX = (int) x;
                        selY = (int) y;
                        x = x / curInfo[Matrix.MSCALE_X] - curInfo[Matrix.MTRANS_X] / curInfo[Matrix.MSCALE_X]; //화면 좌표를 이미지 좌표로 변환한다.
                        y = y / curInfo[Matrix.MSCALE_X] - curInfo[Matrix.MTRANS_Y] / curInfo[Matrix.MSCALE_X]; //Y 값도 마찬가지.

                        float dx = Math.abs(x - mX);
                        float dy = Math.abs(y - mY);
                        if (dx >= 4 || dy >= 4) {
                            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                            mX = x;
                            mY = y;
                        }
                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            selX = (int) mid.x;
                            selY = (int) mid.y;

                            float tScale = (newDist / oldDist);
                            if (tScale > beforeZoom) {
                                beforeZoom = tScale;
                                brushScale += (int) (1 * 2 * brushRatio);
                                if (brushScale > (int) (90 * brushRatio)) {
                                    brushScale = (int) (90 * brushRatio);
                                }
                                brushPaint.setStrokeWidth(brushScale * 2);
                            } else if (tScale < beforeZoom) {
                                beforeZoom = tScale;
                                brushScale -= (int) (1 * 2 * brushRatio);
                                if (brushScale < (int) (10 * brushRatio)) {
                                    brushScale = (int) (10 * brushRatio);
                                }
                                brushPaint.setStrokeWidth(brushScale * 2);
                            }
                        }
                    }
                    break;
                }
            }
        }
        invalidate();
        return super.onTouchEvent(event);
    }

    private void setActivityButtonState() { //redo, undo 버튼 상태를 변경한다. -> redo or undo 할 Path가 존재할때만 동작되게.
        activity.setRedoBtnState(undoPaths.size() > 0);
        activity.setUndoBtnState(paths.size() > 0);
    }

    private float spacing(MotionEvent event) { //두 손가락 사이의 거리
        // With fewer than two pointers the spacing is 0, which the 10 px checks reject.
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
        return 0;
    }

    /**
     * Needs two pointers; it is reached only after spacing returned more than 10.
     */
    private void midPoint(PointF point, MotionEvent event) { //두 손가락의 중간 위치
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public void setDrawMode(Constants.EditorMode mode) {
        drawMode = mode;
        invalidate();
    }

    /**
     * Maps outline points from image size to canvas size: imageWidth 2000, canvas width 1000 and x
     * 500 give 250. An empty list leaves the path empty, so nothing is filled.
     */
    public void makeRoundFace(List<CropModel> listFaceRound, float imageWidth, float imageHeight) { //얘가 키포인트마다 그어진 path를 저어장하는 부분.
        RoundPath.reset();

        for (int nIndex = 0; nIndex < listFaceRound.size(); nIndex++) { //CropModel의 X, Y 값을 캔버스 크기에 맞게 변환한다.
            if (nIndex == 0)
                RoundPath.moveTo(_canvasWidth * listFaceRound.get(nIndex).getX() / imageWidth, _canvasHeight * listFaceRound.get(nIndex).getY() / imageHeight);
            else {
                RoundPath.lineTo(_canvasWidth * listFaceRound.get(nIndex).getX() / imageWidth, _canvasHeight * listFaceRound.get(nIndex).getY() / imageHeight);
                // This quad ends at the point lineTo just reached, so the outline follows straight
                // segments between points.
                RoundPath.quadTo((_canvasWidth * listFaceRound.get(nIndex - 1).getX() / imageWidth + _canvasWidth * listFaceRound.get(nIndex).getX() / imageWidth) * 0.5F
                        , (_canvasHeight * listFaceRound.get(nIndex - 1).getY() / imageHeight + _canvasHeight * listFaceRound.get(nIndex).getY() / imageHeight) * 0.5F
                        , _canvasWidth * listFaceRound.get(nIndex).getX() / imageWidth, _canvasHeight * listFaceRound.get(nIndex).getY() / imageHeight);
            }
        }

        drawRoundFace();//초기화시
    }

    /**
     * The outline is filled in red on the mask, and an open contour is filled as closed. Stroke
     * settings are restored afterwards, but the color stays red.
     */
    private void drawRoundFace() { //얼굴 윤곽 path를 채워서 클립 캔버스에 그린다.
        brushPaint.setXfermode(null); //빨간색으로 Path를 채워 그려줌.
        brushPaint.setColor(Color.RED);
        brushPaint.setStrokeWidth(1);
        brushPaint.setStyle(Paint.Style.FILL);

        mCanvas.drawPath(RoundPath, brushPaint);

        brushPaint.setStyle(Paint.Style.STROKE); //브러쉬 설정 복원
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeWidth(brushScale * 2);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Crops the smallest rectangle around nonzero mask pixels and copies selBm pixels where the
     * mask is set; elsewhere the result stays transparent. Returns null when the mask is empty,
     * when the box spans two or fewer pixels on an axis, or when anything throws.
     */
    public Bitmap getFaceBitmap() { //스트로크 된 부분만 파라매터로 선언한 Bitmap에다 set해서 비트맵으로 전달.
        try {
            int startX = 0;
            int endX = 0;
            int startY = 0;
            int endY = 0;
            boolean isStarted = false;

            // Four scans find the first and last rows and columns holding any nonzero pixel. An
            // empty mask leaves all bounds at 0.
            for (int i = 0; i < clipBm.getHeight(); i++) {
                for (int j = 0; j < clipBm.getWidth(); j++) {
                    if (clipBm.getPixel(j, i) != 0) {
                        startY = i;
                        isStarted = true;
                        break;
                    }
                }
                if (isStarted) {
                    break;
                }
            }
            isStarted = false;

            for (int i = clipBm.getHeight() - 1; i >= 0; i--) {
                for (int j = clipBm.getWidth() - 1; j >= 0; j--) {
                    if (clipBm.getPixel(j, i) != 0) {
                        endY = i;
                        isStarted = true;
                        break;
                    }
                }
                if (isStarted) {
                    break;
                }
            }
            isStarted = false;

            for (int j = 0; j < clipBm.getWidth(); j++) {
                for (int i = 0; i < clipBm.getHeight(); i++) {
                    if (clipBm.getPixel(j, i) != 0) {
                        startX = j;
                        isStarted = true;
                        break;
                    }
                }
                if (isStarted) {
                    break;
                }
            }
            isStarted = false;

            for (int j = clipBm.getWidth() - 1; j >= 0; j--) {
                for (int i = clipBm.getHeight() - 1; i >= 0; i--) {
                    if (clipBm.getPixel(j, i) != 0) {
                        endX = j;
                        isStarted = true;
                        break;
                    }
                }
                if (isStarted) {
                    break;
                }
            }

            int nW = endX - startX;
            int nH = endY - startY;
            Bitmap sbmp;
            if (nW > 1 && nH > 1) {
                // Bounds are inclusive: startX 10 and endX 20 give a width of 11.
                sbmp = Bitmap.createBitmap(nW + 1, nH + 1, Bitmap.Config.ARGB_8888);
            } else {
                return null;
            }

            int nPx = 0;
            int nPy = 0;

            for (int i = startY; i <= endY; i++) {
                nPx = 0;
                for (int j = startX; j <= endX; j++) {
                    if (clipBm.getPixel(j, i) != 0)
                        sbmp.setPixel(nPx, nPy, selBm.getPixel(j, i));
                    nPx++;
                }
                nPy++;
            }

            if (rotateValue == 0)
                return sbmp;
            else { //회전시켜준다면 회전 시켜주고.
                Matrix rotMat = new Matrix();

                // The crop is turned by rotateValue degrees, and the unrotated copy is recycled.
                rotMat.preRotate(rotateValue);
                Bitmap rotated = Bitmap.createBitmap(sbmp, 0, 0, sbmp.getWidth(), sbmp.getHeight(), rotMat, true);
                sbmp.recycle();
                return rotated;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public void onDestroy() {
        // After this clipBm is null, so getFaceBitmap ends in its catch and returns null.
        clipBm.recycle();
        clipBm = null;
    }

    /**
     * Clears the whole mask and repaints the face fill. The remaining strokes come back through
     * onDraw's replay, and the removed pair moves to undoPaths.
     */
    public void setUndo() { //head 초기화 시킨채로 그려주기 위한. 그리고 계속 이러기 위해서 재활용 패인트, 재활용 Path를 다시 그려줌.
        if (paths.size() > 0) {
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); //make clear
            drawRoundFace();

            undoPaths.add(paths.remove(paths.size() - 1));
            invalidate();
        } else {
            Toast.makeText(activity, "가장 초기화 상태입니다.", Toast.LENGTH_SHORT).show();
        }

        setActivityButtonState();
    }

    public void setRedo() {//undo 했던 path를 다시 그려지도록 되돌린다.
        if (undoPaths.size() > 0) {
            // No clearing is needed, because onDraw replays the restored pair on top.
            paths.add(undoPaths.remove(undoPaths.size() - 1));
            invalidate();
        } else {
            Toast.makeText(activity, "가장 마지막 작업입니다.", Toast.LENGTH_SHORT).show();
        }
        setActivityButtonState();
    }

    public void setBrushSize(int progress) { //붓 사이즈를 측정한다.
        // Progress 20 with ratio 1.5 gives (int)(30 * 1.5) = 45, and getSize gives 45 / 1.5 - 10 =
        // 20. Truncation can make getSize differ by one.
        brushScale = (int) ((10 + progress) * brushRatio);
        brushPaint.setStrokeWidth(brushScale * 2);
        invalidate();
    }

    public int getSize() { //get brush size
        return (int) ((brushScale / brushRatio) - 10);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the height-width difference: 1080 x 1920 gives 420, used by the 90 and 270
        // mappings.
        viewGap = (h - w) / 2.0F;
    }

    public void changeBitmapBrightness(float brightness) {
        // Always starts from originalBtmp, so repeated calls do not accumulate.
        selBm = Utils.changeBitmapContrastBrightness(originalBtmp, 1.0f, brightness);
        invalidate();
    }
}
