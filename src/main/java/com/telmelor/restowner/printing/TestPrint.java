/*
 * Renders a list of print rows into a white ARGB bitmap of fixed pixel width, and builds a sample
 * test-print list with it. createBitmapFromText walks the list twice with one shared TextPaint.
 * The first pass sums row heights to size the bitmap, and the second draws text, dashed rules and
 * centred images while moving a y cursor by the same rules. Non-receipt output is turned 180
 * degrees.
 */
package com.telmelor.restowner.printing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;

public class TestPrint {

    public static int headerTextsSize = 38;
    public static int bigTextsSize = 35;
    public static int normalTextSize = 28;
    public static int smallTextSize = 23;

    public static Bitmap testPrintBitmap() {

        ArrayList<StarPrintingDataModel> testList = new ArrayList<>();

        testList.add(emptyLine());
        testList.add(emptyLine());
        testList.add(new StarPrintingDataModel("....TEST PRINT....", Layout.Alignment.ALIGN_CENTER, 50, false, false, false, true, Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)));
        testList.add(emptyLine());
        testList.add(emptyLine());

        // 576 pixels wide; as a receipt it is returned unrotated.
        return createBitmapFromText(testList, 576, true);
    }

    public static Bitmap createBitmapFromText(ArrayList<StarPrintingDataModel> starPrintingDataModels, int targetWidthPixels, boolean isReceipt) {
        // Create a Paint object to set up text properties
        int height = 3;
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        for (StarPrintingDataModel model : starPrintingDataModels) {
            if (model.getImageData() == null) {

                paint.setTextSize(model.getTextSizes());
                // The same bold lookup appears in both passes; the two must stay identical for
                // measured and drawn heights to agree.
                Typeface face = model.bold ? Typeface.create(model.getTypeface(), Typeface.BOLD) : model.getTypeface();
                paint.setTypeface(face);
                // Measure text height
                paint.descent();
                float textHeight = paint.ascent();

                StaticLayout staticLayout = new StaticLayout(model.line, paint, targetWidthPixels - 6, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                // The wrapped layout height covers every line the text breaks into, so long text
                // gives a taller row.
                textHeight = staticLayout.getHeight();

                if (model.dotLine) {
                    height = height - 5;
                }
                if (model.isGotoNextLine) {
                    // Each advancing row adds its layout height plus 7 pixels of spacing, and the
                    // int cast drops any fraction.
                    height = (int) (height + (textHeight + 7));
                }
            } else {
                // Image rows add their decoded pixel height whatever isGotoNextLine says. The
                // bytes must decode, since decodeByteArray returns null for data it cannot read.
                Bitmap logoBitmap = BitmapFactory.decodeByteArray(model.getImageData(), 0, model.getImageData().length);
                height = height + logoBitmap.getHeight();
            }
        }
        height += 40;
        // Create a Bitmap with the specified width and height
        Bitmap bitmap = Bitmap.createBitmap(targetWidthPixels, height, Bitmap.Config.ARGB_8888);
        int y = 20;
        // Draw the text onto the bitmap
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (StarPrintingDataModel model : starPrintingDataModels) {
            if (model.getImageData() != null) {
                Bitmap logoBitmap = BitmapFactory.decodeByteArray(model.getImageData(), 0, model.getImageData().length);
                // Centres the image; an image wider than the target gets a negative x and is
                // clipped on both sides.
                int startX = (targetWidthPixels - logoBitmap.getWidth()) / 2;
                canvas.drawBitmap(logoBitmap, startX, y, null);
                y = y + logoBitmap.getHeight();
            } else {
                paint.setTextSize(model.getTextSizes());
                Typeface face = model.bold ? Typeface.create(model.getTypeface(), Typeface.BOLD) : model.getTypeface();
                paint.setTypeface(face);
                // Measure text height
                float textHeight = paint.descent() - paint.ascent();

                Layout.Alignment textAlign;
                // A switch on a null enum throws NullPointerException, so text rows need a
                // non-null alignment here.
                switch (model.alignment) {
                    case ALIGN_CENTER:
                        textAlign = Layout.Alignment.ALIGN_CENTER;
                        break;
                    case ALIGN_OPPOSITE:
                        textAlign = Layout.Alignment.ALIGN_OPPOSITE;
                        break;
                    case ALIGN_NORMAL:
                    default:
                        // Default to left alignment
                        textAlign = Layout.Alignment.ALIGN_NORMAL;
                        break;
                }

                if (model.dotLine) {
                    // Draw the dash pattern
                    int dashLength = 10;  // Length of each dash

                    int dashSpacing = 10; // Spacing between dashes
                    // Together with the next line, this puts the rule at y + textHeight - 17.
                    float lineY = y + textHeight + 3;
                    lineY = lineY - 20;
                    Paint paintLine = new Paint();
                    paintLine.setColor(Color.BLACK);
                    paintLine.setStyle(Paint.Style.STROKE);
                    paintLine.setStrokeWidth(2);

                    // Dashes 10 pixels long start every 20 pixels from x=3 while x < width - 3. At
                    // width 576 they start at 3, 23, …, 563, which makes 29 dashes, the last
                    // ending at 573.
                    for (int i=3; i<targetWidthPixels-3; i=i+dashLength+dashSpacing){
                        canvas.drawLine(i, lineY, i+dashLength, lineY, paintLine);
                    }
                    // The row is 5 pixels shorter, as measured in the first pass.
                    y = y - 5;
                } else {
                    // Translated to (3, y), so the layout's own alignment places the text inside
                    // the 3-pixel margins.
                    StaticLayout staticLayout = new StaticLayout(model.line, paint, targetWidthPixels - 6, textAlign, 1, 0, false);
                    canvas.save();
                    canvas.translate(3, y);
                    staticLayout.draw(canvas);
                    canvas.restore();
                    textHeight = staticLayout.getHeight();
                }
                if (model.isGotoNextLine) {
                    // For a dashed row, textHeight is still the font's descent minus ascent, not a
                    // layout height.
                    y = (int) (y + (textHeight + 7));
                }
            }
        }

        if (!isReceipt) {
            // Rotate by 180 degrees
            Matrix matrix = new Matrix();
            matrix.postRotate(180);

            // Create a new Bitmap from the rotated bitmap
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    public static StarPrintingDataModel dashedLine() {
        // A dashed rule row at size 22 that advances the cursor.
        return new StarPrintingDataModel("", Layout.Alignment.ALIGN_NORMAL, 22, false, false, true, true);
    }

    public static StarPrintingDataModel emptyLine() {
        // A blank advancing row whose height is one empty line at size 22.
        return new StarPrintingDataModel("", Layout.Alignment.ALIGN_NORMAL, 22, false, false, false, true);
    }
}
