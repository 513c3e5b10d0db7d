/*
 * Text style for one viewset label, mapped as Simple XML elements to eleven fields that the full
 * constructor and the getters cover one to one. Only index and the two offsets are required; the
 * other elements may be missing and then read as 0 or false.
 */
package com.BradaNex.ViewsetManagement;

import org.simpleframework.xml.Element;

public class ViewsetLabel {
	
	@Element
    private int index;
	@Element (required=false)
	private int fontsize;
	@Element (required=false)
	private int color;
	@Element (required=false)
	private boolean blink;
	@Element (required=false)
	private boolean bold;
	@Element (required=false)
	private boolean italic;
	@Element (required=false)
	private boolean shadow;
	@Element (required=false)
	private int shadowColor;
	@Element (required=false)
	private int labelPlacement;
	@Element
	private int labelXoffset;
	@Element
	private int labelYoffset;
	
	/**
	 * Arguments follow the field order above. All of them are int or boolean, so a swapped pair
	 * still compiles and silently stores the wrong style.
	 */
	public ViewsetLabel(int index,int fontsize, int color, boolean blink,boolean bold,boolean italic,boolean shadow, int shadowcolor,int labelplacement,int labelXoffset,int labelYoffset)
    {
		this.index=index;
		this.fontsize=fontsize;
		this.color=color;
		this.blink=blink;
		this.bold=bold;
		this.italic=italic;
		this.shadow=shadow;
		this.shadowColor=shadowcolor;
		this.labelPlacement=labelplacement;
		this.labelXoffset=labelXoffset;
		this.labelYoffset=labelYoffset;
    }
	
	public ViewsetLabel()
	{
		
	}
	
	public boolean getBold()
	{
		return this.bold;
	}
	public boolean getItalic()
	{
		return this.italic;
	}
	public int getFontSize()
	{
		return this.fontsize;
	}
	public int getColor()
	{
		return this.color;
	}
	public boolean getBlink()
	{
		return this.blink;
	}
	public boolean getShadow()
	{
		return this.shadow;
	}
	public int getShadowColor()
	{
		return this.shadowColor;
	}
	/**
	 * Returns labelPlacement; the getter name differs from the field and element name.
	 */
	public int getLabelMode()
	{
		return this.labelPlacement;
	}
	public int getIndex()
	{
		return this.index;
	}
	public int getLabelXoffset()
	{
		return this.labelXoffset;
	}
	public int getLabelYoffset()
	{
		return this.labelYoffset;
	}
}
