/*
 * Holds a dot's start cell, direction, type and speed for building a Dot.
 */
package com.valvivan.xonixattack;

public class DotParams
{
	public int posX, posY, directionX, directionY;
	public Dot.DotType dotType;
	public float speed;

	public DotParams(int x, int y, int dx, int dy, Dot.DotType newType, float dSpeed)
	{
		posX=x; posY=y;
		dotType=newType;
		directionX=dx; directionY=dy;
		speed=dSpeed;
	}
}
