/*
 * Draws a vertical strip of 28 index characters (a blank slot, a surname slot, then A to Z) and
 * scrolls an ExpandableListView to the section under the finger. Touch handling turns the finger's
 * y into a slot index and stores it in choose. It then redraws and asks the SectionIndexer for a
 * list position. onDraw reads choose to draw a fisheye effect: the chosen letter and its three
 * neighbours on each side grow and shift left. setListView supplies the list and indexer, and the
 * static showBkg flag links touch state to the yellow background.
 */
package cn.o.bus.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SectionIndexer;

public class LetterSideBar extends View {
    /**
     * Static, so it is shared by every instance. Touches set it on down or move and clear it on
     * up or cancel, and onDraw paints yellow while it is set.
     */
    public static boolean showBkg = false;
    /**
     * Scrolled with setSelection to whatever position the indexer returns; holds the list last
     * passed to setListView.
     */
    private ExpandableListView list;
    /** 所有字母信息<b>char[1]</b>是<b>姓</b>信息 **/
    char[] letters = { ' ', '姓', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
            'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
    /**
     * Index into letters of the slot under the finger, or -1 when no touch is active. Touch
     * handling only ever sets it to 1..27, so the blank slot 0 is never chosen.
     */
    int choose = -1;// 选中
    /**
     * One Paint is reused for every letter. onDraw sets it up at the top of each iteration and
     * resets it at the end, so fake-bold text does not carry over to the next letter.
     */
    Paint paint = new Paint();
    /** 字母导航 */
    private SectionIndexer sectionIndexer = null;

    public LetterSideBar(Context context) {
        super(context);
    }

    public LetterSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterSideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called before the first touch with x > 70, because touch handling calls the indexer
     * and scrolls the list without a null check.
     */
    public void setListView(ExpandableListView list, SectionIndexer indexer) {
        this.list = list;
        this.sectionIndexer = indexer;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showBkg) {
            canvas.drawColor(Color.YELLOW);
        }
        int height = getHeight();// 获取去高度
        int width = getWidth(); // 获取宽度
        // Integer division, so each slot is the height over 28 rounded down. A height of 560 gives
        // 20 px slots, and any remainder stays blank at the bottom.
        int singleHeight = height / letters.length;// 每个字母的高度

        float yPos;
        float xPos;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(Color.RED);
            paint.setTextSize(12);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setAntiAlias(true);
            // Centres the glyph as measured at size 12, then moves it 42 px right; the enlarged
            // letters below subtract 25 to 90 px from this to bulge left.
            xPos = width / 2 - paint.measureText("" + letters[i]) / 2;
            xPos += 42;
            // Puts the baseline at the bottom of slot i: with 20 px slots, i = 0 sits at y 20 and
            // i = 27 at y 560.
            yPos = singleHeight * i + singleHeight;
            // Fisheye rings: distance 0 is drawn at size 30 in green 90 px left, distance 1 at 25
            // blue 75 px left, distance 2 at 20 and 50 px left, distance 3 at 16 and 25 px left.
            // Neighbours above move 13 px up and those below move 13 px down.
            if (i == choose) {
                paint.setTextSize(30);
                paint.setColor(Color.GREEN);
                paint.setFakeBoldText(true);
                canvas.drawText("" + letters[i], xPos - 90f, yPos, paint);
                // 单独draw字母
            } else if ((i == choose - 1) || (i == choose + 1)) {
                paint.setTextSize(25);
                paint.setColor(Color.BLUE);
                paint.setFakeBoldText(true);
                if (i == (choose - 1)) {
                    canvas.drawText("" + letters[i], xPos - 75f, yPos - 13f, paint); // 单独draw字母
                } else {
                    canvas.drawText("" + letters[i], xPos - 75f, yPos + 13f, paint); // 单独draw字母
                }
            } else if ((i == choose - 2) || (i == choose + 2)) {
                // i == 1 equals choose + 2 only when choose is -1, so with no selection the
                // surname slot is drawn flat. With choose == 3 it is a real neighbour and gets
                // enlarged.
                if (i == 1 && (choose != 3)) {
                    canvas.drawText("" + letters[i], xPos, yPos, paint);
                } else {
                    paint.setTextSize(20);
                    paint.setColor(Color.BLUE);
                    paint.setFakeBoldText(true);
                    if (i == (choose - 2)) {
                        canvas.drawText("" + letters[i], xPos - 50, yPos - 13f, paint); // 单独draw字母
                    } else {
                        canvas.drawText("" + letters[i], xPos - 50, yPos + 13f, paint); // 单独draw字母
                    }
                }
            } else if ((i == choose - 3) || (i == choose + 3)) {
                // Same guard one ring out: i == 2 is choose + 3 only when choose is -1, and choose
                // == 5 is the one selection that reaches i == 2 from above.
                if (i == 2 && (choose != 5)) {
                    canvas.drawText("" + letters[i], xPos, yPos, paint);
                } else {
                    paint.setTextSize(16);
                    paint.setColor(Color.BLUE);
                    paint.setFakeBoldText(true);
                    if (i == (choose - 3)) {
                        canvas.drawText("" + letters[i], xPos - 25, yPos - 13f, paint); // 单独draw字母
                    } else {
                        canvas.drawText("" + letters[i], xPos - 25, yPos + 13f, paint); // 单独draw字母
                    }
                }
            } else {

                // k runs from 4 to 28, which covers every distance within 28 slots, so each
                // remaining letter is drawn exactly once. It uses the default red at size 12,
                // nudged 10 px away from the selection.
                for (int k = 4; k < (letters.length + 1); k++) {
                    if ((i == choose - k) || (i == choose + k)) {
                        // Generalises the guards above: when i == k - 1 and i == choose + k,
                        // choose is -1, so with no selection every letter is drawn flat in its
                        // slot.
                        if (i == k - 1 && (choose != (k * 2 - 1))) {
                            canvas.drawText("" + letters[i], xPos, yPos, paint);
                        } else {
                            if (i == (choose - k)) {
                                canvas.drawText("" + letters[i], xPos, yPos - 10f, paint); // 单独draw字母
                            } else {
                                canvas.drawText("" + letters[i], xPos, yPos + 10f, paint); // 单独draw字母
                            }
                        }
                    }
                }
            }
            paint.reset();
        }

    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        float y = event.getY();
        int oldChoose = choose;
        // Maps y to a slot by proportion. For example, y 300 in a 560 px view gives 300 / 560 * 28
        // = 15, which is 'N'. A touch above the view gives a negative index; one below gives 28 or
        // more.
        int c = (int) (y / getHeight() * letters.length);
        float x = event.getX();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // Only touches more than 70 px from the left edge start or move a selection; the
            // release case below has no such check.
            if (x > 70) {
                showBkg = true;
                if (oldChoose != c) {
                    // Slot 0 and negative indexes are ignored. An index past the end scrolls to
                    // the 'Z' section but leaves choose unchanged. The char is widened to its int
                    // code, so the indexer receives 65 for 'A'.
                    if (c > 0 && c < letters.length) {
                        choose = c;
                        invalidate();
                        list.setSelection(sectionIndexer.getPositionForSection(letters[c]));
                    } else {
                        if (c >= letters.length) {

                            list.setSelection(sectionIndexer.getPositionForSection(letters[letters.length - 1]));
                        }
                    }
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Same as ACTION_DOWN, so dragging keeps scrolling. The oldChoose != c test skips
            // repeat work while the finger stays in one slot.
            if (x > 70) {
                showBkg = true;
                if (oldChoose != c) {
                    if (c > 0 && c < letters.length) {
                        choose = c;
                        invalidate();
                        list.setSelection(sectionIndexer.getPositionForSection(letters[c]));
                    } else {
                        if (c >= letters.length) {

                            list.setSelection(sectionIndexer.getPositionForSection(letters[letters.length - 1]));
                        }
                    }
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            showBkg = false;
            // Keeps the last selection, clears it, and scrolls to it once more. With choose back
            // at -1, onDraw returns to the flat layout; a release with no selection only redraws.
            c = choose;
            choose = -1;
            invalidate();
            if (c > 0 && c < letters.length) {
                list.setSelection(sectionIndexer.getPositionForSection(letters[c]));
            } else {
                if (c >= letters.length) {
                    list.setSelection(sectionIndexer.getPositionForSection(letters[letters.length - 1]));
                }
            }
            break;
        }

        // Consumes every event without calling super, so this dispatch never reaches the
        // onTouchEvent below.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

}
