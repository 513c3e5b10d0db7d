/*
 * Holds one viewset's display name and position index for Simple XML, and a missing name element
 * reads back as an empty string.
 */
package com.BradaNex.ViewsetManagement;

import org.simpleframework.xml.Element;

public class ViewsetName {

	@Element
    private int index;
	@Element (required=false)
	private String name;

	public ViewsetName(String name, int index)
    {
		this.name = name;
		this.index = index;
    }

	public ViewsetName()
	{

	}

	public String getName()
	{
		return (this.name == null) ? "" : this.name;
	}
	public int getIndex()
	{
		return this.index;
	}

}
