/*
 * Moving sprite on the field: enemies that bounce inside or outside the claimed area, and the
 * player marker. Its logical cell (posX, posY) jumps one cell at a time, while cellRect slides
 * mSpeed pixels per moveDot call. A new step is chosen only when cellRect lines up with the
 * current cell's rectangle. Collisions with the player set DeskManager.doAttact and inAttack, and
 * drawCell shows the attack bitmap for that frame and then clears the flag.
 */
package com.valvivan.xonixattack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

public class Dot extends Cell
{
	public enum DotType{ENEMY_INSIDE, ENEMY_OUTSIDE, USER_DOT, USER_LINE};
	public boolean inAttack;
	public DotType dotType;
	public int directionX=0, directionY=0;
	public float mSpeed=1;
	public boolean underAttack=false;
	public Bitmap cache, attackCache;

	public Dot(DotParams dp, Cell c[][], Context ctx)
	{
		this(dp.posX, dp.posY, c, ctx, dp.dotType);
		setDirection(dp.directionX, dp.directionY);
		setSpeed(dp.speed);
	}
	
	public Dot(int x, int y, Cell c[][], Context ctx, DotType newType)
	{
		posX = x; posY=y;
		dotType=newType;
		// Starts pixel-aligned with its cell, so the first moveDot call picks a step at once.
		this.cellRect.set(c[x][y].cellRect.left, c[x][y].cellRect.top, c[x][y].cellRect.right, c[x][y].cellRect.bottom);
		switch(dotType)
		{
			case ENEMY_INSIDE: cache = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.white_black); break;
			case ENEMY_OUTSIDE: cache = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.red_white); break;
			case USER_DOT: cache = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.green_black); break;
			default: break;
		}
		attackCache=BitmapFactory.decodeResource(ctx.getResources(), R.drawable.yellow_red);
		inAttack = false;
		cellPaint.setDither(true);
		cellPaint.setAntiAlias(true);
		cellPaint.setStrokeWidth(1);
		cellPaint.setStrokeMiter(3);
		cellPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
	public void setDirection(int x, int y) {directionX=x; directionY=y;}
	
	public void updateCoordinates(int x, int y, Cell c[][])
	{
		posX=x; posY=y;
		setCellPos(	c[posX][posY].cellRect.left,
					c[posX][posY].cellRect.top,
					c[posX][posY].cellRect.right,
					c[posX][posY].cellRect.bottom);
	}
	
	
	
	
	//шайтан функция определения положения точки на игровом поле
	public void moveDot(Cell field[][], Context ctx, UserDot user)
	{
		// ENEMY_INSIDE bounces off filled cells and ENEMY_OUTSIDE off unfilled ones; other types
		// keep false.
		boolean innerType = false;
		switch(this.dotType)
		{
		case ENEMY_INSIDE: innerType=true; break; 
		case ENEMY_OUTSIDE: innerType=false; break;
		default: break;
		}
		//перемещение при каждой итерации на одну ячейку игрового поля
		if (this.cellRect.equals(field[posX][posY].cellRect))
		{
			//ограничения определения движения: отскок от края поля или от клетки своего типа
			if (	((posY==field[0].length-1)&&(directionY==1))
					||
					((posY==0)&&(directionY==-1))
					||
					(field[posX][posY+directionY].filled==innerType))
				reflectVertical();
				
			if (	((posX==field.length-1)&&(directionX==1))
					||
					((posX==0)&&(directionX==-1))
					||
					(field[posX+directionX][posY].filled==innerType))
				reflectHorizontal();
				
			// The logical position moves ahead before the rectangle does, so the collision checks
			// below test the cell the dot is heading into.
			posX+=directionX; posY += directionY;
		}
	//учитываем скорость и еще все
		inAttack=false;
		switch(dotType)
		{
			case ENEMY_INSIDE: if (field[posX][posY].path)
							   { DeskManager.doAttact=true;
								 inAttack=true;
								 user.setDirection(UserDot.Direction.STOP);
							   } break;
			case ENEMY_OUTSIDE: if ((user.posX==posX) && (user.posY==posY))
								{ DeskManager.doAttact=true;
								  inAttack=true;
								  user.setDirection(UserDot.Direction.STOP);
								  user.inAttack=true;
								} break;
			default: break;
		}		
		// Speed is truncated per axis: direction -1 with speed 1.5 gives (int)(-1.5) = -1 pixel.
		cellRect.set(cellRect.left + (int)(directionX*this.mSpeed), cellRect.top + (int)(directionY*this.mSpeed), cellRect.right+(int)(directionX*this.mSpeed), cellRect.bottom+(int)(directionY*this.mSpeed));
	}
	
	public void reflectVertical() {directionY = -directionY;}
	public void reflectHorizontal() {directionX = -directionX;}

	public boolean getFilled() {	return this.filled; 	}
	public void setSpeed (float speed) {mSpeed=speed;}
	
	@Override
	public void drawCell(Canvas myCanv)
	{
		if (inAttack) myCanv.drawBitmap(attackCache, null, cellRect, null);
		else myCanv.drawBitmap(cache, null, cellRect, null);
		// Clearing the flag after drawing means the attack image shows only on frames where
		// moveDot raised inAttack again.
		inAttack=false;
	}	
}
