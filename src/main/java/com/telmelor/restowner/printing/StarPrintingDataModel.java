/*
 * Holds one print row: either a text line with its size, alignment, bold, dash-line and advance
 * flags, or an encoded image in imageData. TestPrint reads these fields twice, once to size the
 * canvas and once to draw. A non-null imageData makes the row an image row, and the text fields
 * are then not read.
 */
package com.telmelor.restowner.printing;

import android.graphics.Typeface;
import android.text.Layout;

public class StarPrintingDataModel {
    String line;
    Layout.Alignment alignment;
    /**
     * Font size passed to TextPaint.setTextSize, so it is in pixels.
     */
    int textSizes;
    boolean bold;
    boolean underline;
    /**
     * When true, the renderer draws a dashed rule instead of the text and shortens the row by 5
     * pixels.
     */
    boolean dotLine;
    /**
     * For text rows, whether the renderer moves down past this row; when false, the next row is
     * drawn at the same y. Image rows advance by their height either way.
     */
    boolean isGotoNextLine;
    /**
     * Monospace by default; bold is derived from this face at render time rather than stored in
     * it.
     */
    Typeface typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
    byte[] imageData;

    public StarPrintingDataModel(String line, Layout.Alignment alignment, int textSizes, boolean bold, boolean underline, boolean dotLine, boolean isGotoNextLine) {
        this.line = line;
        this.alignment = alignment;
        this.textSizes = textSizes;
        this.bold = bold;
        this.underline = underline;
        this.dotLine = dotLine;
        this.isGotoNextLine = isGotoNextLine;
    }

    public StarPrintingDataModel(String line, Layout.Alignment alignment, int textSizes, boolean bold, boolean underline, boolean dotLine, boolean isGotoNextLine, Typeface typeface) {
        this.line = line;
        this.alignment = alignment;
        this.textSizes = textSizes;
        this.bold = bold;
        this.underline = underline;
        this.dotLine = dotLine;
        this.isGotoNextLine = isGotoNextLine;
        this.typeface = typeface;
    }

    /**
     * Image row: only the bytes and the advance flag are set, so line and alignment stay null.
     */
    public StarPrintingDataModel(byte[] imageData, boolean isGotoNextLine) {
        this.imageData = imageData;
        this.isGotoNextLine = isGotoNextLine;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public Layout.Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
    }

    public int getTextSizes() {
        return textSizes;
    }

    public void setTextSizes(int textSizes) {
        this.textSizes = textSizes;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isDotLine() {
        return dotLine;
    }

    public void setDotLine(boolean dotLine) {
        this.dotLine = dotLine;
    }

    public boolean isGotoNextLine() {
        return isGotoNextLine;
    }

    public void setGotoNextLine(boolean gotoNextLine) {
        isGotoNextLine = gotoNextLine;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }
}
