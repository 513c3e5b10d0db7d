/*
 * Builds one set of Android Paint styles for drawing dialog and label text on a Canvas. The
 * constructor creates and configures every Paint field up front, so one instance can be made once
 * and its public fields read directly by drawing code. Paint objects are mutable, so a caller that
 * changes one of these fields changes it for every other user of the same instance. Text sizes
 * fall into families: 20 for the title, 16 for the unit and orange styles, 12 for values, and 15
 * for the metar styles.
 */
package com.BradaNex.Radar.Full;

import android.graphics.Color;
import android.graphics.Paint;

public class DialogLabels {
	
	/**
	 * Public and static so other drawing code can match the centered-label green without an
	 * instance; it holds the same ARGB value that metardim uses.
	 */
	public static final int metarCenterLabelColor = Color.argb(255,0,180,20);
	
    public static final int metarSurfaceLabelColor = Color.argb(255,255,255,0);

    /**
     * Every field is assigned in the constructor, so none is null once an instance exists.
     */
    public Paint title, unit, unitBold, values, valuesBold,
            metar, metardim, metarcenterlabel, metarsurface, metargray, background, icao, slp, orange, orangeBold;

    public DialogLabels() {

        // Only title, orangeBold and unitBold add LINEAR_TEXT_FLAG; the other paints set
        // anti-aliasing alone.
        title = new Paint(Paint.ANTI_ALIAS_FLAG |Paint.LINEAR_TEXT_FLAG);
        title.setTextSize(20);
        title.setAntiAlias(true);
        title.setColor(Color.WHITE);
        title.setFakeBoldText(true);
        // Radius 2 with a 2,2 offset draws a drop shadow below and to the right of the text.
        title.setShadowLayer(2, 2, 2, Color.BLACK);
        
        orangeBold = new Paint(Paint.ANTI_ALIAS_FLAG |Paint.LINEAR_TEXT_FLAG);
        orangeBold.setTextSize(16);
        orangeBold.setAntiAlias(true);
        // ARGB with alpha FF first, so this orange is fully opaque; the plain orange paint below
        // uses the same value.
        orangeBold.setColor(0xFFFFB400);
        orangeBold.setFakeBoldText(true);
        orangeBold.setShadowLayer(2, 2, 2, Color.BLACK);

        unitBold = new Paint(Paint.ANTI_ALIAS_FLAG |Paint.LINEAR_TEXT_FLAG);
        unitBold.setTextSize(16);
        unitBold.setAntiAlias(true);
        unitBold.setColor(Color.YELLOW);
        unitBold.setFakeBoldText(true);
        unitBold.setShadowLayer(2, 2, 2, Color.BLACK);
        
        orange = new Paint(Paint.ANTI_ALIAS_FLAG);
        orange.setTextSize(16);
        orange.setAntiAlias(true);
        orange.setColor(0xFFFFB400);
        orange.setFakeBoldText(false);
        orange.setShadowLayer(2, 2, 2, Color.BLACK);
        
        unit = new Paint(Paint.ANTI_ALIAS_FLAG);
        unit.setTextSize(16);
        unit.setAntiAlias(true);
        unit.setColor(Color.YELLOW);
        unit.setFakeBoldText(false);
        unit.setShadowLayer(2, 2, 2, Color.BLACK);
        
        values = new Paint(Paint.ANTI_ALIAS_FLAG);
        values.setTextSize(12);
        values.setAntiAlias(true);
        values.setColor(Color.WHITE);
        values.setFakeBoldText(false);
        values.setShadowLayer(2, 2, 2, Color.BLACK);
        
        valuesBold = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuesBold.setTextSize(12);
        valuesBold.setAntiAlias(true);
        valuesBold.setColor(Color.WHITE);
        valuesBold.setFakeBoldText(true);
        valuesBold.setShadowLayer(2, 2, 2, Color.BLACK);

        metar = new Paint(Paint.ANTI_ALIAS_FLAG);
        metar.setTextSize(15);
        // Stroke width only affects stroked drawing such as lines, not filled text, so metar draws
        // lines at width 8 while the other metar paints use 2.
        metar.setStrokeWidth(8);
        metar.setAntiAlias(true);
        metar.setColor(Color.argb(255,0,255, 40));
        metar.setFakeBoldText(true);
        // A zero offset with radius 5 draws the shadow evenly on all sides, as a halo rather than
        // a drop shadow.
        metar.setShadowLayer(5, 0, 0, Color.BLACK);
        
        metardim = new Paint(Paint.ANTI_ALIAS_FLAG);
        metardim.setTextSize(15);
        metardim.setStrokeWidth(2);
        metardim.setAntiAlias(true);
        metardim.setColor(Color.argb(255,0,180, 20));
        metardim.setFakeBoldText(true);
        metardim.setShadowLayer(5, 0, 0, Color.BLACK);
        
        metarcenterlabel = new Paint(Paint.ANTI_ALIAS_FLAG);
        metarcenterlabel.setTextSize(15);
        metarcenterlabel.setStrokeWidth(2);
        metarcenterlabel.setAntiAlias(true);
        // With CENTER alignment the x passed to drawText is the middle of the text, not its left
        // edge.
        metarcenterlabel.setTextAlign(Paint.Align.CENTER);
        metarcenterlabel.setColor(metarCenterLabelColor);
        metarcenterlabel.setFakeBoldText(true);
        metarcenterlabel.setShadowLayer(5, 0, 0, Color.BLACK);
        
        metarsurface = new Paint(Paint.ANTI_ALIAS_FLAG);
        metarsurface.setTextSize(15);
        metarsurface.setStrokeWidth(2);
        metarsurface.setAntiAlias(true);
        metarsurface.setTextAlign(Paint.Align.CENTER);
        metarsurface.setColor(metarSurfaceLabelColor);
        metarsurface.setFakeBoldText(true);
        metarsurface.setShadowLayer(5, 0, 0, Color.BLACK);
        
        metarcenterlabel.setTextAlign(Paint.Align.CENTER);
        
        metargray = new Paint(Paint.ANTI_ALIAS_FLAG);
        metargray.setTextSize(15);
        metargray.setStrokeWidth(2);
        metargray.setAntiAlias(true);
        metargray.setColor(0xFFBBBBBB);
        metargray.setFakeBoldText(true);
        metargray.setShadowLayer(5, 0, 0, Color.BLACK);
 
        
        // No text size or shadow is set here, so this paint suits filled or stroked shapes, using
        // width 4 for strokes.
        background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setAntiAlias(true);
        background.setStrokeWidth(4);
        background.setColor(Color.BLACK);

        // icao and slp are smaller, at 11 and 12, with a tighter halo of radius 4.
        icao = new Paint(Paint.ANTI_ALIAS_FLAG);
        icao.setTextSize(11);
        icao.setAntiAlias(true);
        icao.setColor(0xFFBBBBBB);
        icao.setFakeBoldText(true);
        icao.setStrokeWidth(4);
        icao.setShadowLayer(4, 0, 0, Color.BLACK);

        slp = new Paint(Paint.ANTI_ALIAS_FLAG);
        slp.setTextSize(12);
        slp.setAntiAlias(true);
        slp.setColor(0xFFDDDDDD);
        slp.setFakeBoldText(true);
        slp.setStrokeWidth(4);
        slp.setShadowLayer(4, 0, 0, Color.BLACK);
    }
}
