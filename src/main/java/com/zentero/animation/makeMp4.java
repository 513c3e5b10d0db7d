/*
 * Declares an empty public class with no fields or methods.
 */
package com.zentero.animation;

public class makeMp4
{
	
}
