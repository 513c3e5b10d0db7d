/*
 * Icon style for one viewset entry. Index and scale are required XML elements; blink and
 * transparency may be missing and then keep false and 0.
 */
package com.BradaNex.ViewsetManagement;

import org.simpleframework.xml.Element;

public class ViewsetIcon {

	@Element
    private int index;
	@Element (required=false)
	private boolean blink;
	@Element (required=false)
	private int iconTransparency;
	@Element
	private float iconScale;
		
	public ViewsetIcon(int index, boolean blink, int icontrans,float scale)
    {
		this.index=index;
		this.blink=blink;
		this.iconTransparency=icontrans;
		this.iconScale=scale;
    }
	
	public ViewsetIcon() 
	{
		
	}
	
	public boolean getBlink()
	{
		return this.blink;
	}
	public int getIconTransparency()
	{
		return this.iconTransparency;
	}
	public int getIndex()
	{
		return this.index;
	}
	public float getScale()
	{
		return this.iconScale;
	}
}
