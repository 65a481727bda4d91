/*
 * Plain mutable pair of grid indices, used as flood-fill stack entries.
 */
package com.valvivan.xonixattack;

public class ArrayCoord
{
	public int posX;
	public int posY;
	
	public ArrayCoord(int newX, int newY)
	{
		posX=newX; posY=newY;
	}
}
