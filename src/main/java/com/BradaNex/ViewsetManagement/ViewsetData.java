/*
 * Root XML object for a viewset. It groups the attrname attribute with five element lists (labels,
 * lines, icons, basic flags and names), each read and written by the Simple XML framework under
 * the tag named in its annotation. The lists are public and also exposed through getters.
 */
package com.BradaNex.ViewsetManagement;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class ViewsetData {

	/**
	 * Stored as an attribute of the root element, not as a child element, and required by default,
	 * so reading fails if it is absent.
	 */
	@Attribute
    public String attrname;
	@ElementList (name = "ViewsetLabel", type=ViewsetLabel.class) 
	public List<ViewsetLabel> l_label;
    @ElementList (name = "ViewsetLine", type=ViewsetLine.class) 
    public List<ViewsetLine>l_line;
    @ElementList (name = "ViewsetIcon", type=ViewsetIcon.class) 
    public List<ViewsetIcon>l_icon;
    @ElementList (name = "ViewsetBasic", type=ViewsetBasic.class) 
    public List<ViewsetBasic>l_basic;
    @ElementList (name = "ViewsetName", type=ViewsetName.class)
    public List<ViewsetName>l_name;
      
	public ViewsetData () {
		// Required.
	}
    
    /**
     * Keeps the given list references as they are, so later changes to those lists show through
     * the fields and getters.
     */
    public ViewsetData(String attrname,List<ViewsetLabel> label,List<ViewsetLine> line, List<ViewsetIcon> icon,List<ViewsetBasic>basic,List<ViewsetName>names)
    {
    	this.attrname=attrname;
    	this.l_label=label;
    	this.l_line=line;
    	this.l_icon=icon;
    	this.l_basic=basic;
    	this.l_name=names;
    }
        
    public List<ViewsetLabel> getViewsetLabels()
    {
    	return this.l_label;
    }
    public List<ViewsetName> getViewsetNames()
    {
    	return this.l_name;
    }
    public List<ViewsetLine> getViewsetLines()
    {
    	return this.l_line;
    }
    public List<ViewsetIcon> getViewsetIcons()
    {
    	return this.l_icon;
    }
    public List<ViewsetBasic> getViewsetBasic()
    {
    	return this.l_basic;
    }
    
	
}
