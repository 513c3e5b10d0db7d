/*
 * Line style for one viewset entry: a required index plus optional color and width elements, which
 * read as 0 when missing.
 */
package com.BradaNex.ViewsetManagement;

import org.simpleframework.xml.Element;

public class ViewsetLine {
	
	@Element
    private int index;
	@Element (required=false)
	private int color;
	@Element (required=false)
	private int lineWidth;
	
	public ViewsetLine(int index, int color, int lineWidth)
    {
		this.index = index;
		this.color = color;
		this.lineWidth = lineWidth;
    }
	
	public ViewsetLine()
	{
		
	}
	
	public int getLineWidth()
	{
		return this.lineWidth;
	}
	public int getColor()
	{
		return this.color;
	}
	public int getIndex()
	{
		return this.index;
	}

}
