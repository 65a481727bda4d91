/*
 * Represents one square of the playing field: its grid indices, its screen rectangle split into
 * four quadrant rectangles, and two flags, filled and path, that decide both how it is drawn and
 * where a flood fill stops. The field is a two-dimensional Cell array indexed [x][y]. Both fill
 * methods start at one cell and mark every reachable cell that is neither filled nor on the path,
 * while isLegal guards array access.
 */
package com.valvivan.xonixattack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

//клетка игрового поля
public class Cell
{
	public enum CellColors {OUTSIDE, INSIDE, PATH};
	/**
	 * Column and row of this cell in the field array; the fills use them to find neighbours.
	 */
	int posX=0, posY=0;
	Rect cellRect;		//прямоугольник клетки на экране
	Paint cellPaint, pathPaint;		//кисть для рисования клетки
	int color;			//цвет клетки
	boolean filled=false, path=false;		//заполнена ли клетка, закрашена ли так как идет путь участника	
	boolean gameBlock;					//ячейка игрового поля или вспомогательная
	Rect topLeftRect;
	Rect topRightRect;
	Rect bottomLeftRect;
	Rect bottomRightRect;	
	
	public Cell()
	{
		cellRect=new Rect();
		cellPaint = new Paint();
		pathPaint = new Paint();
		topLeftRect= new Rect();
		topRightRect=new Rect();
		bottomLeftRect = new Rect();
		bottomRightRect = new Rect();
	}
	
	public Cell(int x, int y, int size, boolean isCovered)
	{
		posX=x; posY=y;		
		filled=isCovered;
		path = false;
		cellRect=new Rect();
		cellPaint = new Paint();
		pathPaint = new Paint();		
		topLeftRect= new Rect();
		topRightRect=new Rect();
		bottomLeftRect = new Rect();
		bottomRightRect = new Rect();
	}
	
	//нарисовать клетку: кистью пути или кистью клетки
	public void drawCell(Canvas myCanv)
	{
		// A cell on the player's current path is drawn with pathPaint, overriding its filled
		// colour.
		if (path==true)	myCanv.drawRect(cellRect, pathPaint);
		else myCanv.drawRect(cellRect, cellPaint);
	}
	
	public void updatePaint(Context ctx)
	{
		// Unfilled cells keep whatever colour cellPaint already had.
		if (filled == true){
			cellPaint.setColor(ctx.getResources().getColor(R.color.block_color));
		}
	}
	
	public void setCellPos(int newLeft, int newTop, int newRight, int NewBottom)
	{
		cellRect.set(newLeft, newTop, newRight, NewBottom);
		// Quadrants use integer halves: for (0,0,10,10) topLeft is (0,0,5,5) and bottomRight is
		// (5,5,10,10); with a right edge of 11 the split still falls at 5.
		topLeftRect.set(newLeft, newTop, newLeft + (newRight - newLeft) / 2, NewBottom - (NewBottom - newTop) / 2);
		topRightRect.set(newLeft + (newRight - newLeft) / 2, newTop, newRight, NewBottom - (NewBottom - newTop) / 2);
		bottomLeftRect.set(newLeft, newTop + (NewBottom - newTop) / 2, newLeft + (newRight - newLeft) / 2, NewBottom);
		bottomRightRect.set(newLeft + (newRight - newLeft) / 2,newTop + (NewBottom - newTop) / 2, newRight, NewBottom);		
	}	
	
	//рекурсивное заполнение
	public void FillCells(Cell c[][])
	{
		int i=posX, j=posY;

		// Filled and path cells end the recursion, and neighbour indices are used directly, so the
		// region must be enclosed by filled or path cells before the array edge.
		if ((filled==false)&&(path==false))
		{
			filled=true;
			c[i][j-1].FillCells(c);
			c[i][j+1].FillCells(c);
			c[i-1][j].FillCells(c);
			c[i+1][j].FillCells(c);
		}
	}

	//то же самое что и выше, но без рекурсии
	public void nonrecursiveFill(Cell c[][]) {
		int posX = this.posX, posY = this.posY;
		Stack<ArrayCoord> checked_cells = new Stack<ArrayCoord>();
		Set<ArrayCoord>filled_cells = new HashSet<ArrayCoord>();		
		checked_cells.push(new ArrayCoord(posX,posY));
		// Out-of-range neighbours are pushed anyway and dropped by isLegal when popped; a cell
		// pushed several times is filled only once, because the filled test fails after the first
		// pop.
		while (!checked_cells.empty())
		{
			ArrayCoord top = checked_cells.pop();
			if (isLegal(c, top.posX, top.posY) && 
					(c[top.posX][top.posY].filled == false) && 
					(c[top.posX][top.posY].path == false))
			{
				c[top.posX][top.posY].filled = true;
				filled_cells.add(new ArrayCoord(top.posX,top.posY));
				checked_cells.push(new ArrayCoord(top.posX-1, top.posY));
				checked_cells.push(new ArrayCoord(top.posX+1, top.posY));
				checked_cells.push(new ArrayCoord(top.posX, top.posY-1));
				checked_cells.push(new ArrayCoord(top.posX, top.posY+1));
			}
		}
	}

	/*определяем корректно ли обращение к элементу игрового поля*/
	public static boolean isLegal(Cell c[][], int i, int j)
	{
		// i is checked against c.length before c[i] is read, so the && short-circuit keeps the row
		// lookup in range.
		if (	(i>=0)&&(j>=0)&&(i<c.length)&&(j<c[i].length)	) return true;
		else return false;
	}
}
