/*
 * Holds one viewset's index and its array of enabled flags. Both are required XML elements, and
 * the constructor keeps the caller's array, not a copy.
 */
package com.BradaNex.ViewsetManagement;

import org.simpleframework.xml.Element;

public class ViewsetBasic {
	@Element
    private boolean[] enabled;
	@Element 
    private int index;
    
	@Element (required=false)
    public ViewsetBasic (int index, boolean[] en)
    {
		this.enabled=en;
		this.index=index;
    }
	
	public ViewsetBasic ()
	{
		
	}
	
	public boolean[] getEnabled()
	{
		return this.enabled;
	}
	
	public int getIndex()
	{
		return this.index;
	}
}
